/* Stand-in for the framework's plugin-chain manager: runs the chain named by vo.getKey(). */
package com.norvevo.api.manager;

import com.norvevo.api.vo.ParamsVo;

public interface ProxyManager {
	/** Transactional call. */
	Object saveInvoke(ParamsVo vo);

	/** Non-transactional call. */
	Object doInvoke(ParamsVo vo);
}
