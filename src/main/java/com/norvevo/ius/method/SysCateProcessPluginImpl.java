/*
 * Builds, without running it, the SQL that lists processes together with their link to one
 * category. The SQL is handed back in a map under plugin_execSql, the key that CustomMethodPlugin
 * calls pluginSql.
 */
package com.norvevo.ius.method;

import com.norvevo.cache.util.Validator;
import com.norvevo.ius.plugin.CustomMethodPlugin;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>Description: 栏目环节列表查询</p>
 **/
public class SysCateProcessPluginImpl implements CustomMethodPlugin {

    @Override
    @SuppressWarnings("unchecked")
    public Object beforeInvoke(Map<String, Object> param) {
        String cateId = escapeSql(Validator.getDefaultStr(String.valueOf(param.get("cateId")), null));
        String proType = escapeSql(Validator.getDefaultStr(String.valueOf(param.get("sysProcess.w_proType")), "0000000"));

        // The left join keeps every sys_process row. info_id is filled only where sys_cate_process
        // links that process to cateId, and rows are sorted by order_num.
        StringBuffer dyncSql = new StringBuffer("select  t1.process_id,t1.pro_name,t1.type_name,t1.pro_type,t2.info_id,t1.order_num from sys_process t1 ");
        dyncSql.append("left join (select t.process_id,t.info_id from sys_cate_process t where t.cate_id='" + cateId + "' )t2 ");
        dyncSql.append("on t1.process_id=t2.process_id ");
        // The pro_type filter is appended only when proType is non-null after its default has been
        // applied.
        if (Validator.isNotNull(proType)) {
            dyncSql.append("where t1.pro_type ='" + proType + "' ");
        }
        dyncSql.append(" order by order_num ");

        Map<String, String> result = new HashMap<>(1);
        result.put("plugin_execSql", dyncSql.toString());
        return result;
    }

    // 转义单引号，防止拼接进SQL字符串字面量时被截断
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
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
