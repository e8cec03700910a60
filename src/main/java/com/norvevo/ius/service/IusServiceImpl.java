/*
 * Implements the ApiService entry point by dispatching each request to a PluginConnector looked up
 * by the request's method key in an injected map. A known key must pass a license check before its
 * plugin runs, and plugin exceptions are logged and rethrown as ServiceException.
 */
package com.norvevo.ius.service;

import com.norvevo.api.api.ApiService;
import com.norvevo.api.manager.PluginConnector;
import com.norvevo.api.vo.ParamsVo;
import com.norvevo.api.vo.ResultEntity;
import com.norvevo.database.datasource.DataSource;
import com.norvevo.exception.ServiceException;
import com.norvevo.license.validator.LicenseValidate;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>iusService接口</p>
 */
public class IusServiceImpl implements ApiService{
	private Logger log = LoggerFactory.getLogger(this.getClass());
	
	private Map<String, PluginConnector> plugins = new HashMap<String, PluginConnector>();
	
	@Override
	@DataSource("plateform")
	public ResultEntity doService(ParamsVo vo) throws ServiceException {
		ResultEntity result = new ResultEntity();
		// Starts as a failure result, returned as is with a message for an unknown key or an
		// expired license.
		result.setResult("false");
		if(plugins.containsKey(vo.getMethodKey())){
			try{
				boolean ex = LicenseValidate.getInstance().isEffective();
				if(!ex){
				    result.setMessage("功能已停用或已删除");
				    log.error("系统license已过期,请重新申请license文件");
				    return result;
				}
                return (ResultEntity)plugins.get(vo.getMethodKey()).execute(vo);
			}catch(Exception e){
				log.error("异常",e);
				throw new ServiceException("执行方法["+vo.getMethodKey()+"]",e);
			}
		}else{
		    result.setMessage("没有确要执行的方法");
		    return result;
		}
	}
	
	/**
	 * Replaces the whole dispatch map rather than merging into the empty default.
	 */
	public void setPlugins(Map<String, PluginConnector> plugins) {
		this.plugins = plugins;
	}

}
