/*
 * Runs named interceptor chains over a request's parameter map. The constructor builds five
 * adapters and registers them in BeanFactory under their keys. Callers pass a comma-separated key
 * list, and one of the three public methods picks the phase. Each adapter mutates a shared
 * ParamsVo, and the resulting map is returned.
 */
package com.norvevo.ius.common.connectors.impl;

import com.norvevo.api.vo.ParamsVo;
import com.norvevo.ius.common.annotion.BeanFactory;
import com.norvevo.ius.common.connectors.InterceptorAdapter;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AdapterFactory {

	private static AdapterFactory instance = new AdapterFactory();

	private Map<String, InterceptorAdapter> adapters = new HashMap<String, InterceptorAdapter>();

	/**
	 * Because BeanFactory.setBeans keeps the first value for a key, an object already registered
	 * under one of these names is used instead of the adapter built here.
	 */
	private AdapterFactory(){
		adapters.put("createInfo", new SetCreateInfoAdapterImpl());
		adapters.put("setReqParam", new SetReqParamAdapterImpl());
		adapters.put("cacheReqParam", new CacheReqParamAdapterImpl());
		adapters.put("setSearchParam", new SetSearchParamAdapterImpl());
		adapters.put("sendCodeAdapter", new SendCodeAdapterImpl());
		adapters.forEach((name, adapter) -> BeanFactory.getInstance().setBeans(name, adapter));
	}

	public static AdapterFactory getInstance(){
		if (null == instance)
			instance =new AdapterFactory();
		return instance;
	}

	/**
	 * Adapters are read back from BeanFactory, so whatever object is registered there under the
	 * key is used; an absent key yields null.
	 */
	public InterceptorAdapter getAdapter(String key){
		return null != BeanFactory.getInstance().getBeans(key)?
		((InterceptorAdapter)BeanFactory.getInstance().getBeans(key)):
		 null;
	}

	public Map  getReqParamForBefor(String keys,Map param,HttpServletRequest request, HttpServletResponse response){
	  return getRequestParam("before",keys,param,request,response);
	}

	public Map  getReqParamForAfter(String keys,Map param,HttpServletRequest request, HttpServletResponse response){
	return getRequestParam("after",keys,param,request,response);
	}

	public Map  getReqParam(String keys,Map param,HttpServletRequest request, HttpServletResponse response){
	  return getRequestParam("center",keys,param,request,response);
	}
	
	/**
	 * Example: keys "createInfo,setReqParam" with methodType "before" calls
	 * SetCreateInfoAdapterImpl.beforPreHandle and then SetReqParamAdapterImpl.beforPreHandle on
	 * the same vo. The boolean each one returns is not read.
	 */
	private Map getRequestParam(String methodType,String keys,Map param,HttpServletRequest request, HttpServletResponse response){
		ParamsVo vo = new ParamsVo();
		try{
		   String[] adapterKeys = keys.split(",") ;
		   vo.setParams(param);
			for (int i =0; i< adapterKeys.length;i++){
				  if("before".equals(methodType)){
					     getAdapter(adapterKeys[i]).beforPreHandle(request,response,vo);
				  }else if("center".equals(methodType)){
					  getAdapter(adapterKeys[i]).preHandle(request,response,vo);
				  }else if("after".equals(methodType)){
					  getAdapter(adapterKeys[i]).afterHandle(request,response,vo);
				  }
			// An adapter that writes CUST_IUS_KEY ends the chain early, after its own phase has
			// run.
			if(vo.getParams().containsKey(InterceptorAdapter.CUST_IUS_KEY)){
				break;
			}
			}
		
		return vo.getParams();
		}catch (Exception ex){
		  vo.setParams("execptionMsg",ex.getMessage());
		  return vo.getParams();
		}
	}
}
