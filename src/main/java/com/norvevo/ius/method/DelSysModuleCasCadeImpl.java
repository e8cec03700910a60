/*
 * Deletes, on a background thread, every descendant of the module tree node whose id arrives under
 * the key sysModule.w_moduleId. beforeInvoke starts the thread and returns null at once, so the
 * caller never waits for the outcome or learns it. The thread fetches the proxy bean and calls
 * getChild, which queries children by father id, deletes each child through delSysModule and then
 * recurses into it. The starting node itself is not deleted here, and doInvoke and afterInvoke do
 * nothing.
 */
package com.norvevo.ius.method;

import com.norvevo.api.manager.ProxyManager;
import com.norvevo.api.vo.ParamsVo;
import com.norvevo.api.vo.ResultEntity;
import com.norvevo.cache.util.Validator;
import com.norvevo.database.constant.SpringContextLoader;
import com.norvevo.ius.plugin.CustomMethodPlugin;
import com.norvevo.tools.DataMap;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 级联删除树下的子节点，子节点下的子节点
 **/
public class DelSysModuleCasCadeImpl implements CustomMethodPlugin {

    protected Logger log = LoggerFactory.getLogger(getClass());


    @Override
    public Object doInvoke(Map<String, Object> param) {
        return null;
    }

    @Override
    public Object beforeInvoke(Map<String, Object> param) {

        String sysModuleId = String.valueOf(param.get("sysModule.w_moduleId"));

        // The thread is started only when the id passes Validator.isNotNull. The proxy bean is
        // looked up inside the thread, so a lookup failure surfaces there rather than in the
        // caller.
        if (Validator.isNotNull(sysModuleId)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ProxyManager netProxyManager = (ProxyManager) SpringContextLoader.getBean("iusProxyManager");
                    getChild(sysModuleId, netProxyManager, null, "");
                }
            }).start();
        }

        return null;
    }

    @Override
    public Object afterInvoke(Map<String, Object> param) {
        return null;
    }

    /**
     * Entry point taking a ParamsVo; it unwraps the params map and runs the same asynchronous
     * cascade as beforeInvoke.
     */
    public void run(ParamsVo paramsVo) {
        Map<String, Object> params = paramsVo.getParams();

        beforeInvoke(params);
    }

    /**
     * 删除节点
     *
     * @param sysModuleId
     * @param netProxyManager
     */
    private void delSysModule(String sysModuleId, ProxyManager netProxyManager) {
        ParamsVo delParams = new ParamsVo();
        delParams.setParams("doCode", "dymicSql");
        delParams.setKey("ByDymicSql");
        delParams.setParams("resultType", "processSql");
        delParams.setKey("publicForSql");
        delParams.setParams("modelTypes", "d_sysModule");
        delParams.setParams("sysModule.w_moduleId", sysModuleId);

        // The logged key is whatever entity the delete call returns, not the id that was passed
        // in.
        ResultEntity delResult = (ResultEntity) netProxyManager.doInvoke(delParams);
        log.info("删除主键值为" + delResult.getEntity() + "的数据成功");
    }

    /**
     * 获取节点下子节点
     *
     * @param sysModuleId
     * @param netProxyManager
     * @param list
     * @param jdbcType
     */
    private void getChild(String sysModuleId, ProxyManager netProxyManager, List<DataMap> list, String jdbcType) {


        ParamsVo params = new ParamsVo();
        //设置动态执行sql
        params.setParams("doCode", "dymicSql");
        //将自定义sql处理结果转为对象列表
        params.setParams("resultType", "objInfo");
        //动态sql参数封装对象
        params.setKey("publicForSql");
        //查询模型
        params.setParams("modelTypes", "s_sysModule");
        //动态sql条件参数对象，多个使用逗号分隔，K,V,K,V
        params.setParams("sysModule.w_fatherId", sysModuleId);


        // The walk is depth-first. For a tree A→B→C, getChild(A) finds B and deletes it, then
        // getChild(B) finds C and deletes it, and getChild(C) finds no rows and stops. A null
        // result or an empty list ends that branch.
        ResultEntity dymicSqlParamResult = (ResultEntity) netProxyManager.doInvoke(params);

        if (dymicSqlParamResult != null) {
            List<DataMap> sysModuleList = (List<DataMap>) dymicSqlParamResult.getEntity();
            if (!Validator.isEmpty(sysModuleList) && sysModuleList.size() > 0) {
                for (int i = 0; i < sysModuleList.size(); i++) {
                    DataMap sysModule = sysModuleList.get(i);
                    delSysModule(sysModule.get("moduleId").toString(), netProxyManager);
                    getChild(sysModule.get("moduleId").toString(), netProxyManager, list, jdbcType);
                }
            }
        }
    }
}
