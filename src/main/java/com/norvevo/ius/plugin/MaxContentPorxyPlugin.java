package com.norvevo.ius.plugin;

import java.util.Map;

/**
 * <p>Description: 内容存储插件。</p>
 * 
 */
public interface MaxContentPorxyPlugin {
	/**
	 * <p>Description: 数据缓存方法。</p>
	 * @param contentKey 数据化标识。
	 * @param contentMap 需要存储的数据集合。
	 * @return 
	 */
	public Object saveContent(String contentKey, Map<String, ?> contentMap);
	
	/**
	 * <p>Description: 获取新消息提示队列。</p>
	 * @param contentKey 数据化标识。
	 * @param contentUser 需要获取的目标对象。
	 * @return 返回对应队列数据。
	 */
	public Object doContent(String contentKey, String... contentUser);
	
	/**
	 * <p>Description: 删除内存存储方法。</p>
	 * @param contentKey 数据化标识。
	 * @param contentUser 删除指定用户的队列内容。
	 */
	public void delContent(String contentKey, String... contentUser);
}
