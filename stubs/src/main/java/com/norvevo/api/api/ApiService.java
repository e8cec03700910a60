/* Stand-in for the framework's service interface: a bean that runs the method named by vo.getMethodKey(). */
package com.norvevo.api.api;

import com.norvevo.api.vo.ParamsVo;
import com.norvevo.api.vo.ResultEntity;

public interface ApiService {
	ResultEntity doService(ParamsVo vo);
}
