/*
 * Dispatches a ParamsVo to the PluginConnector list registered under its key, runs each connector
 * in order and returns the last one's result. setPlugins replaces the whole registry, and both
 * invoke methods share the same dispatch and exception-wrapping logic.
 */
package com.norvevo.ius.service.impl;

import com.norvevo.api.manager.PluginConnector;
import com.norvevo.api.manager.ProxyManager;
import com.norvevo.api.vo.ParamsVo;
import com.norvevo.cache.util.Validator;
import com.norvevo.database.exception.DaoAccessException;
import com.norvevo.exception.BusinessException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IusProxyManagerImpl implements ProxyManager {

	private Logger log = LoggerFactory.getLogger(this.getClass());

	protected Map<String, List<PluginConnector>> plugins = new HashMap<String, List<PluginConnector>>();

	public void setPlugins(Map<String, List<PluginConnector>> plugins) {
		// Input that fails Validator.isEmpty or has no entries is ignored, so the current map
		// (initially empty) stays in place.
		if (Validator.isEmpty(plugins) || plugins.isEmpty())
			return;

		this.plugins = plugins;
	}

	@Override
	public Object saveInvoke(ParamsVo vo) throws BusinessException {
		String key = vo.getKey();
		// A key with no registration yields null rather than an error.
		if (!plugins.containsKey(key)) {
			return null;
		}

		Object result = null;
		try {
			List<PluginConnector> cons = plugins.get(key);
			// Every connector runs, but each result overwrites the previous one; an empty list
			// returns null.
			for (PluginConnector plugin : cons) {
				result = plugin.execute(vo);
			}

			return result;
		} catch (Exception e) {
			// These are rethrown with only their message, unlogged and without the cause; other
			// exceptions are logged and wrapped with the cause kept.
			if (e instanceof DaoAccessException || e instanceof BusinessException) {
				throw new BusinessException(e.getMessage());
			}

			log.error("异常", e);
			throw new BusinessException("执行出错:" + e.getMessage(), e);
		}
	}

	@Override
	public Object doInvoke(ParamsVo vo) throws BusinessException {
		String key = vo.getKey();
		if (!plugins.containsKey(key)) {
			return null;
		}

		Object result = null;
		try {
			List<PluginConnector> cons = plugins.get(key);
			// Same rule as saveInvoke: only the last connector's result is returned.
			for (PluginConnector plugin : cons) {
				result = plugin.execute(vo);
			}

			return result;
		} catch (Exception e) {
			if (e instanceof DaoAccessException || e instanceof BusinessException) {
				throw new BusinessException(e.getMessage());
			}

			log.error("异常", e);
			throw new BusinessException("执行出错:" + e.getMessage(), e);
		}
	}

}
