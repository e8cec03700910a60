/* Stand-in for the framework's plugin interface: one step of a service, returns a ResultEntity. */
package com.norvevo.api.manager;

import com.norvevo.api.vo.ParamsVo;

public interface PluginConnector {
	Object execute(ParamsVo vo) throws Exception;
}
