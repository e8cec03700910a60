/*
 * Stores and reads large text content either in a Redis-backed cache space or as files beneath a
 * "filedb" directory, chosen by a dbType of "file" (any case) versus anything else. init must run
 * first: it sets the shared instance, the cache manager and the file root, and getInstance returns
 * null until then. File paths built from caller keys are checked against the root before reading,
 * writing or deleting.
 */
package com.norvevo.ius.impl;

import com.norvevo.cache.service.CacheManager;
import com.norvevo.cache.service.impl.redis.RedisManagerImpl;
import com.norvevo.cache.util.Validator;
import com.norvevo.ius.plugin.MaxContentPorxyPlugin;
import com.norvevo.tools.DateUtils;
import com.norvevo.tools.FileOperate;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * <P>文件名称：MaxContentPorxyPluginImpl.java</P>
 * <p>功能说明：大文本内容存取（缓存或文件）</p>
 *
 */
public class MaxContentPorxyPluginImpl implements MaxContentPorxyPlugin{
	
	private static MaxContentPorxyPluginImpl instance;

	private CacheManager cacheManager;
	
	String rootPath = "";
	
	public void init(){
		instance = this;
		cacheManager = new RedisManagerImpl();
		cacheManager.setCacheName("Max_Content_Spaces");
		// The root is the class loader path with "WEB-INF/classes" replaced by "filedb".
		rootPath = Validator.getClassLoaderPath().replace("WEB-INF/classes", "filedb");
	}
	
	public static MaxContentPorxyPluginImpl getInstance() {
		return instance;
	}
	/**
	 * 尝试写缓存
	 * @param key
	 * @param params - 参数值
	 * @return 存储key
	 */
	@Override
	public Object saveContent(String key, Map<String, ?> params){
		// Content comes from the "cacheContent" parameter; when it is blank nothing is stored and
		// an empty key is returned.
		String content = String.valueOf(params.get("cacheContent"));
		if (Validator.isNull(content)) {
			return "";
		}
		String dbType = String.valueOf(params.get("dbType"));
		if ("file".equalsIgnoreCase(dbType)) {
			return saveFileInfo(key, content);
		}else {
			return saveCacheInfo(key, content);
		}
	}
	
	/**
	 * 删除缓存或文件
	 * @param key - 缓存key值
	 * @param others - 指定db类型
	 */
	@Override
	public void delContent(String key, String... others){
		String dbType = "";
		if (null != others && others.length > 0) {
			dbType = String.valueOf(others[0]);
		}
		
		if ("file".equalsIgnoreCase(dbType)) {
			//开始删除文件
			File file = new File(rootPath + "/" + key);
			if (isUnderRoot(file) && file.exists() && file.isFile()) {
				file.delete(); 
			}
		}else {
			cacheManager.removeCacheObject(key);
		}
	}
	
	/**
	 * 尝试读缓存
	 * @param key - 缓存key值
	 * @param others - 指定db类型
	 * @return 内容
	 */
	@Override
	public Object doContent(String key, String... others){
		String dbType = "";
		if (null != others && others.length > 0) {
			dbType = String.valueOf(others[0]);
		}
		
		if ("file".equalsIgnoreCase(dbType)) {
			return viewFileInfo(key);
		}else {
			return viewCacheInfo(key);
		}
	}
	
	/**
	 * 保存大文本内容到缓存
	 * @param key
	 * @param obj
	 * @return 缓存key
	 */
	private String saveCacheInfo(String key, Object obj){
		// A blank key or the placeholder "fsId" gets a generated "cache_" key, which is returned
		// so the caller can read the content back.
		if (Validator.isNull(key) || "fsId".equalsIgnoreCase(key)) {
			key = "cache_"+Validator.generate();
		}
		cacheManager.createCacheObject(key, obj);
		return key;
	}
	
	/**
	 * 保存大文本内容到文件
	 * @param key
	 * @param content
	 * @return 文件相对路径
	 */
	private String saveFileInfo(String key, String content){
		String filePath = "";
		String result = key;
		// Generated files go under a yyyy/MM/dd folder named after the time as HHmmssSSS with a
		// ".dl" suffix, and the returned key is that relative path, for example
		// "yyyy/MM/dd/HHmmssSSS.dl".
		if (Validator.isNull(key) || "fsId".equalsIgnoreCase(key)) {
			key = DateUtils.Now.fmt_HHmmssSSS().replace(":", "") +".dl";
			String path = DateUtils.Now.fmt_yyyyMMdd().replace("-", "/");
			filePath = rootPath + path + "/";
			FileOperate.getInstance().newCreateFolder(filePath);
			filePath = filePath + key;
			result = path + "/" +key;
		}else {
			filePath = rootPath + key;
			// A caller-given path that resolves outside the root is refused with an empty result
			// instead of being written.
			if (!isUnderRoot(new File(filePath))) {
				return "";
			}
		}
		FileOperate.getInstance().newCreateFile(filePath, content);
		return result;
	}
	
	/**
	 * 读取缓存对象数据
	 * @param key - 缓存key值
	 * @return 内容
	 */
	private String viewCacheInfo(String key){
		// A missing key reads as an empty string; a present value is returned as its string form.
		if (cacheManager.checkCacheObject(key)) {
			return String.valueOf(cacheManager.getCacheCloneByKey(key));
		}
		return "";
	}
	
	/**
	 * 读取文件数据
	 * @param key - 文件相对路径
	 * @return 内容
	 */
	private String viewFileInfo(String key){
		InputStream in = null;
		try {
			// The key is a path relative to the root, as returned by saveFileInfo.
			File file = new File(rootPath + key);
			if (!isUnderRoot(file)) {
				return "";
			}
			in = new BufferedInputStream(new FileInputStream(file));
	    	return IOUtils.toString(in, "UTF-8");
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	return "";
	    }finally{
	    	IOUtils.closeQuietly(in);
	    }
	}
	
	/**
	 * 判断文件是否位于根目录之下
	 * @param file - 文件
	 * @return 是否在根目录内
	 */
	private boolean isUnderRoot(File file){
		try {
			// Canonical paths resolve ".." segments and links, so "../x" cannot pass; the
			// separator suffix stops a sibling such as "filedb2" matching "filedb". An IOException
			// counts as outside.
			String base = new File(rootPath).getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
}
