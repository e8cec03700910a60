/*
 * Copies every row of sys_param_manager into the iusparamcache cache and reports completion in a
 * map. Each row is keyed by its formName and pageName joined with an underscore. All the work is
 * in beforeInvoke; doInvoke and afterInvoke return null.
 */
package com.norvevo.ius.method;

import com.norvevo.cache.service.CacheManager;
import com.norvevo.cache.service.impl.LoadCacheFactory;
import com.norvevo.database.constant.SpringContextLoader;
import com.norvevo.database.db.IDao;
import com.norvevo.database.model.MethodParam;
import com.norvevo.ius.plugin.CustomMethodPlugin;
import com.norvevo.tools.StrUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Description: 初始化接口参数信息</p>
 **/
public class InitIusParamsPluginImpl implements CustomMethodPlugin {

    private Logger log = LoggerFactory.getLogger("InitIusParams");

    @Override
    @SuppressWarnings("unchecked")
    public Object beforeInvoke(Map<String, Object> param) {
        log.info("IUS接口参数-数据同步开始！");

        IDao iusPubDao = (IDao) SpringContextLoader.getBean("iusPubDao");
        long startTime = System.currentTimeMillis();

        String execSql = "select * from sys_param_manager";

        int count = 0;
        if (StrUtil.isNotNull(execSql)) {

            // The query runs through the DymicMapper statement ByObjInfo, with the whole SQL text
            // passed as dyncSql.
            MethodParam params = new MethodParam("ByObjInfo", "", "", "com.norvevo.ius.sql.DymicMapper");
            params.setParams("dyncSql", execSql);

            List<Map> list = iusPubDao.select(params);
            CacheManager cacheManager = LoadCacheFactory.getInstance().getCacheManager("iusparamcache");
            if(!StrUtil.isEmpty(list)){
                count = list.size();
                list.stream().forEach(map -> {
                    // A row with formName user and pageName list is cached as user_list. A null
                    // field becomes the text null in the key through string concatenation.
                    String key = map.get("formName") + "_" + map.get("pageName");
                    cacheManager.createCacheObject(key, map);
                });
                log.info("IUS接口参数-共计缓存加载(" + count + "条)，执行时间=" + (System.currentTimeMillis() - startTime) + "ms");

            }else{
                log.error("没有获取到ParamManager信息");
            }

        }

        // The success message is returned under businessSuccese, the key that CustomMethodPlugin
        // names resultMark. It is returned even when no rows were found.
        Map<String, String> result = new HashMap<>(2);
        result.put("businessSuccese", "同步成功");

        log.info("IUS接口参数-数据同步结束："+result);
        return result;
    }

    @Override
    public Object doInvoke(Map<String, Object> param) {
        return null;
    }

    @Override
    public Object afterInvoke(Map<String, Object> param) {
        return null;
    }

}
