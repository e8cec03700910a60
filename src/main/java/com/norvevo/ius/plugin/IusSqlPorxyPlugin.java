package com.norvevo.ius.plugin;

import com.norvevo.api.vo.ParamsVo;

/**
 * <p>Description: 自定义SQL请求接口。</p>
 * 
 */
public interface IusSqlPorxyPlugin {
	/**
	 * <p>Description: 需要自行实现其中方法。</p>
	 * @param vo ParamsVo参数集合对象。
	 * @return 返回自定义对象数据。
	 */
	public Object doInvoke(ParamsVo vo);
	
	/**
	 * <p>Description: 需要自行实现，根据需要进行数据源设定。</p>
	 * @param modelPath  实体模型包路径。
	 * @param alias 实体模型名。
	 */
	public void setPluginInfo(String modelPath, String alias);
}
