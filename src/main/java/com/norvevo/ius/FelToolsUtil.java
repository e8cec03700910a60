/*
 * Runs an ordered set of configured rules against the request parameters of a ParamsVo, using the
 * Fel expression engine. evl selects the rule rows that match the product, channel, category and
 * constant filters, then walks them in order and dispatches each one by its dealType. The branches
 * are numeric calculation, numeric or date validation, date calculation, a reflective plugin, a
 * custom function or a literal assignment. Each instance owns one FelEngine and its context, so
 * variables set for one rule stay visible to the rules after it. Validation failures and plugin
 * failures end the run with a BusinessException.
 */
package com.norvevo.ius;

import com.norvevo.api.vo.ParamsVo;
import com.norvevo.api.vo.ResultEntity;
import com.norvevo.cache.service.impl.LoadCacheFactory;
import com.norvevo.cache.util.Validator;
import com.norvevo.exception.BusinessException;
import com.norvevo.ius.function.FelFunction;
import com.norvevo.ius.plugin.IusPluginUtil;
import com.norvevo.tools.DateUtils;
import com.norvevo.tools.NumberUtils;
import com.norvevo.tools.StrUtil;
import com.greenpineyu.fel.FelEngine;
import com.greenpineyu.fel.FelEngineImpl;
import com.greenpineyu.fel.context.FelContext;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fel表达式解析引擎工具类 <br>
 */
public class FelToolsUtil {
    /**
     * Instance logger; it logs every rule result and every resolved variable, so the log volume
     * grows with the number of rules.
     */
    private Logger log = LoggerFactory.getLogger(this.getClass());

    private FelEngine felEngine = new FelEngineImpl();
    /**
     * Shared by every evaluation on this instance; variables are overwritten, never cleared, so a
     * later rule can read a value that an earlier rule left behind.
     */
    private FelContext felContext = felEngine.getContext();

    private FelToolsUtil() {
    }

    /** A new instance, with its own engine and variables, for each caller. */
    public static FelToolsUtil getInstance() {
        return new FelToolsUtil();
    }
    /**
     * 对公式编辑器进行解析<br>
     *
     * 包含常规表达式公式计算，复杂公式计算，以及自定义函数计算等 <br>
     *
     * @param vo :参数Map集合对象接收器
     */
    public void evl(ParamsVo vo) {
        // Each value goes through String.valueOf, so a missing parameter arrives here as the text
        // "null" and not as Java null.
        String cateNo = String.valueOf(vo.getParams("cateNo"));
        String saleId = String.valueOf(vo.getParams("saleId"));//渠道
        String proId = String.valueOf(vo.getParams("proId"));//产品Id

        String constantType = String.valueOf(vo.getParams("constantType"));//规则类型
        String constantStatus = String.valueOf(vo.getParams("constantStatus"));//业务类型
        String constantResult = String.valueOf(vo.getParams("constantResult"));//执行结果

        // Stops before any lookup only when proId, saleId, constantType and constantResult are all
        // empty; cateNo and constantStatus alone are not enough to run.
        if (!Validator.isNotNull(proId) && !Validator.isNotNull(saleId) && !Validator.isNotNull(constantType) && !Validator.isNotNull(constantResult)) {
            log.error("【constantType】【proId】【saleId】【constantResult】不能都为空！");
            return;
        }

        // The filter keys carry the sysRulesProd prefix plus a w_ or wi_ marker, which the select
        // call reads; only non-empty filters are added.
        Map<String, Object> whereMap = new HashMap<String, Object>();

        if (Validator.isNotNull(saleId)) {
            whereMap.put("sysRulesProd.w_saleId", saleId);
        }

        if (Validator.isNotNull(proId)) {
            whereMap.put("sysRulesProd.w_proId", proId);
        }

        if(Validator.isNotNull(cateNo)){
            whereMap.put("sysRulesProd.wi_cateNo", cateNo);
        }
        if (Validator.isNotNull(constantType)) {
            whereMap.put("sysRulesProd.wi_constantType", constantType);
        }
        if (Validator.isNotNull(constantStatus)) {
            whereMap.put("sysRulesProd.wi_constantStatus", constantStatus);
        }

        // Sorts rules by rule number and then by order number; the +0 forces order_no to sort as a
        // number, so 10 comes after 9 rather than after 1.
        whereMap.put("orderBy", "sysRulesProd.rules_no,sysRulesProd.order_no+0");

        // Loads the rule rows through the plugin layer; a null or empty result ends the run
        // quietly, with nothing written back.
        ResultEntity rulesResult = IusPluginUtil.getInstance().select("plateform", "list", "s_sysRulesProd", whereMap);

        if (rulesResult == null || rulesResult.getEntity() == null) {
            return;
        }

        List list = (List) rulesResult.getEntity();
        if (Validator.isEmpty(list)) {
            return;
        }

        // Both the formula helpers and the error messages below read from this same map.
        Map<String, Object> param = vo.getParams();

        log.info("request.param.data->" + param);
        for (int i = 0; i < list.size(); i++) {
            Map map = (Map) list.get(i);
            String dealType = String.valueOf(map.get("dealType"));
            String formulaCal = String.valueOf(map.get("formulaCal"));

            String rulesNo = String.valueOf(map.get("rulesNo"));
            String rulesName = String.valueOf(map.get("rulesName"));
            String formulaName = String.valueOf(map.get("formulaName"));
            String paramNo = String.valueOf(map.get("paramNo"));
            String ruelsResFlag = String.valueOf(map.get("resFlag"));//是否计算后累加到结果集合里  T：是

            // Puts the current rule's identifiers into the params, so that numValidate and
            // dateValidate can name the failing rule in their exceptions; these keys also become
            // candidates for variable substitution.
            param.put("rulesNo",rulesNo);
            param.put("paramNo",paramNo);
            param.put("formulaName",formulaName);

            if ("numCalculate".equals(dealType)) {//数值计算
                String[] str = formulaCal.split("=");

                // When a result-list key was given and the rule is flagged T, the value is
                // appended to that list instead of being written under the formula's target key.
                if(!StrUtil.isNull(constantResult)&&"T".equals(ruelsResFlag)){
                    // str[0] is the target key; for "fee=price*0.06" the key passed is "fee".
                    addCalsResList(constantResult,vo,map,str[0]);
                }else{
                    // The computed value is stored under the left-hand key of the formula, so
                    // later rules can refer to it by that name.
                    Object numCalVal = numCalculateForFel(rulesNo,formulaCal, param);
                    log.info("规则[" + rulesNo + "][" + dealType + "][" + formulaName + "][" + formulaCal + "]->处理结果[" + String.valueOf(numCalVal) + "]");
                    vo.setParams(str[0], numCalVal);
                }

            } else if ("numValidate".equals(dealType)) {
                numValidate(formulaCal, param);
            } else if ("dateValidate".equals(dealType)) {
                dateValidate(formulaCal, param);
            } else if ("dateCalculate".equals(dealType)) {//date日期计算
                String[] str = formulaCal.split("=");

                Object rs = dateCalculate(formulaCal, param);

                // A left side such as "sumDate:endDate" picks the date function mode before the
                // colon and the target key after it; a left side with no colon is used as the key.
                String[] keys = str[0].split(":");
                if(keys.length>1){
                    vo.setParams(keys[1], rs);
                }else{
                    vo.setParams(str[0], rs);
                }
            } else if ("custom".equals(dealType)) {//自定义按照实现的接口方式来
                try {
                    log.info("规则[" + rulesNo + "][" + dealType + "][" + formulaName + "][" + formulaCal+"]->[自定义插件]");
                    // formulaCal holds a fully qualified class name; the class needs a no-argument
                    // constructor and a declared run(ParamsVo) method.
                    Class cls = Class.forName(formulaCal);
                    Method m = cls.getDeclaredMethod("run", ParamsVo.class);
                    // The plugin gets the whole vo, so it can read earlier results and write new
                    // ones for the rules that follow.
                    m.invoke(cls.newInstance(), vo);

                } catch (Exception e) {
                    e.printStackTrace();
                    // Reflection wraps exceptions thrown by the plugin, so the cause's message is
                    // used when there is one, and the rule run stops.
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    throw new BusinessException(cause.getMessage()) ;
                }

            } else if ("customFun".equals(dealType)) {//自定义函数调用
                String[] str = formulaCal.split("=");
                Object numCalVal = exeFormula(rulesNo,formulaCal, param);
                log.info("规则[" + rulesNo + "][" + dealType + "][" + formulaName + "][" + formulaCal + "]->处理结果[" + String.valueOf(numCalVal) + "]");
                vo.setParams(str[0], numCalVal);

            } else if ("datetext".equals(dealType)) {
                // Assigns literal text with no evaluation: "title=abc" stores "abc" under "title".
                // Formulas with no "=", or with an empty right side, are skipped.
                if(formulaCal.indexOf("=")>-1){
                    String[] str = formulaCal.split("=");
                    if(str.length>1){
                        vo.setParams(str[0], str[1]);
                        log.info("规则[" + rulesNo + "][" + dealType + "][" + formulaName + "][" + formulaCal + "]->处理结果[" + String.valueOf(vo.getParams(str[0])) + "]");
                    }
                }


            }


        }

        // Runs after every rule, so the log shows the final result list.
        printConstantResult_log(param);
    }

    private void printConstantResult_log(Map<String, Object> param){
        // The value of constantResult is itself the name of the key that holds the result list.
        String constantResultKeys = String.valueOf(param.get("constantResult"));
        if(param.containsKey(constantResultKeys)){
            List<Map> list = (List<Map>) param.get(constantResultKeys);
            log.info("-");
            log.info("<---- Rule execution is complete,return items,print to start. ---->");
            for(int i=0;i<list.size();i++){
                // i+1 is added before the concatenation, so the first item prints as "1." and not
                // "01.".
                log.info(i+1+"."+list.get(i));
            }
            log.info("<---- Rule execution is complete,return items,print to end.   ---->");
            log.info("-");
        }
    }
    /**
     * 把计算结果累加到结果集合中
     *
     * 可通过rules_custom_计算键 参数自定义：res为T时计算（默认T），list中每一项参与一次计算
     *
     * @param vo
     */
    private void addCalsResList(String constantResult,ParamsVo vo,Map sysRulesProd,String calKey){
        Map<String,Object> param = vo.getParams();

        String sysRulesProd_constantType = String.valueOf(sysRulesProd.get("constantType"));
        String sysRulesProd_constantStatus = String.valueOf(sysRulesProd.get("constantStatus"));
        String formulaCal = String.valueOf(sysRulesProd.get("formulaCal"));//计算公式

        String rulesNo = String.valueOf(sysRulesProd.get("rulesNo"));
        String rulesName = String.valueOf(sysRulesProd.get("rulesName"));

        String dealType = String.valueOf(sysRulesProd.get("dealType"));

        String formulaName = String.valueOf(sysRulesProd.get("formulaName"));

        // Continues any list that earlier rules already stored under the result key, so every
        // flagged rule adds to one list.
        List<Map> calsResList = new ArrayList<Map>();
        Object calResultObj = vo.getParams(constantResult);
        if(calResultObj!=null){
            calsResList = (List<Map>)calResultObj;
        }

        //自定义参数，键为 rules_custom_ 加计算键
        String rules_custom_key="rules_custom_"+calKey;
        // An optional map under "rules_custom_" plus the target key; its "res" entry switches
        // accumulation on or off, and its "list" entry gives one parameter set per computation.
        Object rules_custom_obj = vo.getParams(rules_custom_key);

        Map<String,Object> rules_custom_map = new HashMap<String,Object>();
        if (rules_custom_obj!=null){
            rules_custom_map = (Map<String,Object>)rules_custom_obj;
        }
        // The default T goes through StrUtil.doNull, so a missing "res" entry still means the rule
        // is computed.
        String rules_custom_res_flag = StrUtil.doNull(String.valueOf(rules_custom_map.get("res")),"T");
        Object loopObj = rules_custom_map.get("list");
        List<Map> rules_custom_loop = new ArrayList<Map>();
        if (loopObj!=null){
            rules_custom_loop = (List)loopObj;
        }

        Map<String,Object> calResultMap = new HashMap<String,Object>();

        // If res is anything other than T (ignoring case), nothing is computed and the result list
        // is not stored back.
        if("T".equalsIgnoreCase(rules_custom_res_flag)){
            if(rules_custom_loop.size()>0){
                for (int j=0;j<rules_custom_loop.size();j++){
                    calResultMap = new HashMap<String,Object>();

                    // Each loop entry is merged into the params before evaluating, so its values
                    // override earlier ones with the same keys and stay in the map for the next
                    // iteration.
                    Map customMap = rules_custom_loop.get(j);
                    //动态替换rules_custom里面对应键值
                    param.putAll(customMap);

                    Object numCalVal = numCalculateForFel(rulesNo,formulaCal, param);
                    log.info("规则[" + rulesNo + "][" + dealType + "][" + formulaName + "][" + formulaCal + "]->处理结果[" + String.valueOf(numCalVal) + "]");

                    calResultMap.put("constantType",sysRulesProd_constantType);
                    calResultMap.put("constantStatus",sysRulesProd_constantStatus);
                    calResultMap.put("rulesName",rulesName);
                    calResultMap.put("calculateKey",calKey);

                    calResultMap.put("calculateVal",numCalVal);
                    calResultMap.put("calculate",formulaCal);
                    calResultMap.put("otherParam",customMap.get("otherParam"));//用于备注，可以动态且自定义配置通过otherParam获取

                    calsResList.add(calResultMap);
                }
            }else{
                // With no loop list, one entry is added, with an empty otherParam.
                Object numCalVal = numCalculateForFel(rulesNo,formulaCal, param);
                log.info("规则[" + rulesNo + "][" + dealType + "][" + formulaName + "][" + formulaCal + "]->处理结果[" + String.valueOf(numCalVal) + "]");

                calResultMap.put("constantType",sysRulesProd_constantType);
                calResultMap.put("constantStatus",sysRulesProd_constantStatus);
                calResultMap.put("rulesName",rulesName);
                calResultMap.put("calculateKey",calKey);

                calResultMap.put("calculateVal",numCalVal);
                calResultMap.put("calculate",formulaCal);
                calResultMap.put("otherParam","");//用于备注，可以动态且自定义配置通过otherParam获取

                calsResList.add(calResultMap);
            }

            // Writes the whole list back, including entries that were already there.
            vo.setParams(constantResult,calsResList);
        }
    }
    /**
     * 动态计算公式解析<br>
     * @param vo :参数MAP集合对象接收器
     */
    public void calculate(ParamsVo vo) {

    }

    /**
     * 对公式编辑器中的异常表达式公式解析<br>
     *
     * @param vo :参数MAP集合对象接收器
     * @return
     */
    public boolean compare(ParamsVo vo) {

        return false;
    }

    /**
     * 计算数值/字符相关计算方法（主要适用于财务类计算，相关数值类计算）
     *
     * @param formulaCal
     * @param param
     * @return
     */
    @SuppressWarnings("unchecked")
    public Object numCalculateForFel(String rulesNo,String formulaCal, Map<String, Object> param) {
        // Hides the comparison operators that contain "=", so that the split below only cuts at
        // the assignment. For example "fee=a>=b?1:0" becomes "fee=a#gteq#b?1:0" and splits into
        // "fee" and "a#gteq#b?1:0".
        formulaCal = formulaCal.replace("==","###");
        formulaCal = formulaCal.replace("<=","#lteq#");
        formulaCal = formulaCal.replace(">=","#gteq#");

        // Double square brackets become Fel string quotes, so [[buy]] is evaluated as 'buy'.
        formulaCal = formulaCal.replace("[[","'").replace("]]","'");
        String[] str = formulaCal.split("=");

        // The formula must contain an assignment "=": without one str[1] does not exist and the
        // call throws.
        String eval = str[1];

        StringBuffer usedVariables = new StringBuffer("");
        for (String key : param.keySet()) {
            // Matching is by plain substring, not by whole identifier, and every occurrence of the
            // key in the expression is renamed.
            if (str[1].indexOf(key) != -1) {
                String val = String.valueOf(param.get(key));

                usedVariables.append("["+key+"="+val+"]");

                // Values that look like numbers are stored as Double, so arithmetic works on them;
                // all other values stay strings.
                if (isNumeric(val)) {
                    felContext.set(key.replace(".", "_"), Double.valueOf(val));//如果val为数值，变量直接设置为数值类型
                } else {
                    felContext.set(key.replace(".", "_"), val);//设置变量模版
                }

                // Dots are not used in variable names here, so a key such as "a.b" is stored and
                // referenced as "a_b".
                eval = eval.replace(key, key.replace(".", "_"));
            }
        }

        if(usedVariables.length()>0){
            log.info("规则[" + rulesNo + "]->variables required by formulas："+usedVariables.toString());
        }

        // Restores the hidden operators only after substitution, so Fel sees the original
        // comparisons.
        eval = eval.replace("###","==").replace("#lteq#","<=").replace("#gteq#",">=");
        Object result=null;
        // An evaluation error is logged and not thrown, so a missing variable or a type mismatch
        // gives an empty string and not an exception.
        try{
            result = felEngine.eval(eval);
        }catch (Exception ew){
            log.error("规则[" + rulesNo + "]->【【异常错误】】[exception message->"+ew.getMessage()+"][可能是变量缺失或者类型不符导致异常！！！]");
        }

        if (result != null) {
            // Numeric results, whether Number objects or numeric text, go through
            // NumberUtils.format with scale 2. Other results, such as booleans, are returned as
            // their string form.
            return result instanceof Number || isNumeric(String.valueOf(result)) ? NumberUtils.format(Double.valueOf(String.valueOf(result)), 2, false) : String.valueOf(result);
        }
        return "";
    }
    /**
     * 计算数值/字符相关计算方法（主要适用于财务类计算，相关数值类计算）
     *
     * @param formulaCal
     * @param param
     * @return
     */
    @SuppressWarnings("unchecked")
    public Object numCalculateForFel(String rulesNo,String formulaCal, Map<String, Object> param,int scale) {
        // Same as the two-decimal version above, but the given scale passes through
        // NumberUtils.getInt with a default of 2 and is used to format numeric results.
        scale = NumberUtils.getInt(String.valueOf(scale), 2);//默认精度
        formulaCal = formulaCal.replace("==","###");
        formulaCal = formulaCal.replace("<=","#lteq#");
        formulaCal = formulaCal.replace(">=","#gteq#");

        formulaCal = formulaCal.replace("[[","'").replace("]]","'");
        String[] str = formulaCal.split("=");

        String eval = str[1];

        StringBuffer usedVariables = new StringBuffer("");
        for (String key : param.keySet()) {
            if (str[1].indexOf(key) != -1) {
                String val = String.valueOf(param.get(key));

                usedVariables.append("["+key+"="+val+"]");

                if (isNumeric(val)) {
                    felContext.set(key.replace(".", "_"), Double.valueOf(val));//如果val为数值，变量直接设置为数值类型
                } else {
                    felContext.set(key.replace(".", "_"), val);//设置变量模版
                }

                eval = eval.replace(key, key.replace(".", "_"));
            }
        }

        if(usedVariables.length()>0){
            log.info("规则[" + rulesNo + "]->variables required by formulas："+usedVariables.toString());
        }

        eval = eval.replace("###","==").replace("#lteq#","<=").replace("#gteq#",">=");
        Object result=null;
        try{
            result = felEngine.eval(eval);
        }catch (Exception ew){
            log.error("规则[" + rulesNo + "]->【【异常错误】】[exception message->"+ew.getMessage()+"][可能是变量缺失或者类型不符导致异常！！！]");
        }

        if (result != null) {
            return result instanceof Number || isNumeric(String.valueOf(result)) ? NumberUtils.format(Double.valueOf(String.valueOf(result)), scale, false) : String.valueOf(result);
        }
        return "";
    }

    /**
     * 数值型 计算比较校验方法
     *
     * @param formulaCal
     * @param param
     * @return
     */
    @SuppressWarnings("unchecked")
    private boolean numValidate(String formulaCal, Map<String, Object> param) {
        // Every matched parameter is converted with Double.valueOf, so a matched value that is not
        // numeric throws NumberFormatException here.
        for (String key : param.keySet()) {
            if (formulaCal.indexOf(key) != -1) {
                felContext.set(key.replace(".", "_"), Double.valueOf(String.valueOf(param.get(key))));
                formulaCal = formulaCal.replace(key, key.replace(".", "_"));
            }
        }

        // A formula with no comparison operator is read as "key=expression" and checked for
        // equality; any other formula is evaluated as a boolean test.
        if (formulaCal.indexOf('>') == -1 && formulaCal.indexOf('<') == -1 && formulaCal.indexOf("==") == -1) {
            String[] compareStr = formulaCal.split("=");

            // After the substitution above, any remaining dots in the right side are also turned
            // into underscores before evaluation.
            Object result = felEngine.eval(compareStr[1].replace(".", "_"));

            // Decimal results are cut to two places as text, so 3.14159 is compared as "3.14".
            if (String.valueOf(result).contains(".")) {
                result = String.format("%.2f", result);
            }

            // Compares the computed value with the value supplied under the left-hand key. A
            // mismatch throws, so a failed check stops every later rule.
            Object paramResult = param.get(compareStr[0]);
            felContext.set("result", result);
            felContext.set("paramResult", paramResult);

            if ("true".equalsIgnoreCase(String.valueOf(felEngine.eval("result==paramResult")))) {
                return true;
            }
            log.info("----" + param.get("formulaName") + "["+param.get("rulesNo")+"][" + formulaCal + "]-公式校验失败！");
            throw new BusinessException(param.get("rulesNo")+"|"+param.get("formulaName") + ",数据验证失败！");
        } else {
            Object result = felEngine.eval(formulaCal);
            log.info("----[numValidate][" + param.get("formulaName") + "][" + formulaCal + "]->处理结果：" + result);

            // Any result other than true, including false or null, throws, with rulesNo,
            // formulaName and paramNo joined by "|".
            if (!"true".equalsIgnoreCase(String.valueOf(result))) {
                log.info(param.get("formulaName") + "["+param.get("rulesNo")+"][" + formulaCal + "]-公式校验失败！");
                throw new BusinessException(param.get("rulesNo")+"|"+param.get("formulaName") + "|数据验证失败！|"+param.get("paramNo"));
            }
            return true;
        }
    }

    /**
     * 自定义函数调用
     *
     * @param formulaCal
     * @param param
     * @return
     */
    @SuppressWarnings("unchecked")
    public Object exeFormula(String rulesNo,String formulaCal, Map<String, Object> param) {
        // Unlike numCalculateForFel, comparison operators are not hidden here, so only the text
        // between the first and second "=" is evaluated.
        String[] str = formulaCal.split("=");
        String eval = str[1];

        StringBuffer usedVariables = new StringBuffer("");
        for (String key : param.keySet()) {
            if (str[1].indexOf(key) != -1) {
                String val = String.valueOf(param.get(key));
                usedVariables.append("["+key+"="+val+"]");
                // Variables are set under their original keys and always as strings; dots are not
                // renamed, and numbers are not converted.
                felContext.set(key, val);
            }
        }

        if(usedVariables.length()>0){
            log.info("规则[" + rulesNo + "]->variables required by formulas："+usedVariables.toString());
        }else{
            log.error("规则[" + rulesNo + "]->this function required param is all empty");
        }

        // Errors are only logged. The raw result is returned unformatted, or an empty string when
        // evaluation failed or produced null.
        Object result=null;
        try{
            result = felEngine.eval(eval);
        }catch (Exception ew){
            log.error(ew.getMessage());
        }

        if (result != null) {
            return result;
        }
        return "";
    }

    /**
     * 日期比较复杂公式的校验
     *
     * @param formulaCal
     * @param param
     * @return
     */
    @SuppressWarnings("unchecked")
    private boolean dateValidate(String formulaCal, Map<String, Object> param) {
        // An optional "mode:expression" form picks the date function mode; with no colon the mode
        // is dateCompare and the whole formula is the expression.
        String expPrefix=formulaCal;
        String[] keys=formulaCal.split(":");
        String enumKey="dateCompare";
        if(keys.length>1){
            enumKey=keys[0];
            expPrefix=keys[1];
        }

        // Parameter values are pasted into the expression as text, so keys are matched by
        // substring, as in the numeric helpers.
        for (String key : param.keySet()) {
            if (expPrefix.indexOf(key) != -1) {
                expPrefix = expPrefix.replace(key, String.valueOf(param.get(key)));
            }
        }

        String exp = "";

        // The date function call is built only when the formula mentions certEndTime; otherwise
        // exp stays an empty string.
        if (formulaCal.indexOf("certEndTime") != -1) {
            felEngine.addFun(FelFunction.getInstance().dateValidate());
            felContext.set("dateValidateKey", enumKey);
            felContext.set("dateValidateExp", expPrefix);
            exp = "dateValidate(dateValidateKey,dateValidateExp)";
        }

        // The date function returns an expression string and not a boolean; an empty result counts
        // as a failed check.
        Object eval = felEngine.eval(exp);
        if(Validator.isNull(String.valueOf(eval))){
            log.info(param.get("formulaName") + "["+param.get("rulesNo")+"][" + formulaCal + "]-公式校验失败！");
            throw new BusinessException(param.get("rulesNo")+"|"+param.get("formulaName") + ",数据验证失败！");
        }

        // That returned string is evaluated a second time, and only a result of true passes.
        eval = felEngine.eval(String.valueOf(eval));
        log.info("----[dateValidate][" + param.get("formulaName") + "][" + eval + "]->处理结果：" + eval);

        if (!"true".equalsIgnoreCase(String.valueOf(eval))) {
            log.info(param.get("formulaName") + "["+param.get("rulesNo")+"][" + formulaCal + "]-公式校验失败！");
            throw new BusinessException(param.get("rulesNo")+"|"+param.get("formulaName") + ",数据验证失败！");
        }

        return true;
    }

    /**
     * 日期时间计算
     *
     * @param formulaCal
     * @param param
     * @return
     */
    @SuppressWarnings("unchecked")
    private Object dateCalculate(String formulaCal, Map<String, Object> param) {
        String[] str = formulaCal.split("=");
        String expPrefix = str[1];

        // The part before the colon on the left side picks the function mode, which defaults to
        // sumDate; evl uses the part after it as the target key.
        String[] keys=str[0].split(":");
        String enumKey="sumDate";
        if(keys.length>1){
            enumKey=keys[0];
        }

        // Replaces the system time tokens before parameter substitution, so they cannot be
        // overwritten by parameters of the same name. The match is case-sensitive, so "sysdate"
        // does not touch "sysDateTime".
        if(expPrefix.indexOf("sysdate")!=-1){
            expPrefix=expPrefix.replace("sysdate",DateUtils.getToday());
        }
        if(expPrefix.indexOf("systime")!=-1){
            expPrefix=expPrefix.replace("systime",DateUtils.Now.fmt_HHmmss());
        }
        if(expPrefix.indexOf("sysDateTime")!=-1){
            expPrefix=expPrefix.replace("sysDateTime",DateUtils.Now.fmt_yyyyMMdd_HHmmss());
        }

        for (String key : param.keySet()) {
            if (expPrefix.indexOf(key) != -1) {
                expPrefix = expPrefix.replace(key, String.valueOf(param.get(key)));
            }
        }

        String exp = "";

        // Registers the date function again on each call before the context variables are set and
        // the call is evaluated.
        felEngine.addFun(FelFunction.getInstance().dateCalculate());
        felContext.set("dateCalculateKey", enumKey);
        felContext.set("dateCalculateExp", expPrefix);
        exp = "dateCalculate(dateCalculateKey,dateCalculateExp)";

        Object eval = felEngine.eval(exp);
        log.info("----[dateCalculate][" + param.get("formulaName") + "][" + exp + "]->处理结果：" + eval);

        return eval;
    }

    /**
     * 获得表名表ID相关设置
     *
     * @param vo
     * @param prefix
     * @return
     */
    @SuppressWarnings("rawtypes")
    private String getTableAttrStr(ParamsVo vo, String prefix) {
        // Turns a camel-case prefix into a cache key. For example "sysRulesProd" becomes
        // "sys_rules_prod", sortCode is "rules_prod", and the key looked up is
        // "rules_prod_tableAttr".
        String sortCode = "";
        String tab = upperCharToUnderLine(prefix);//将大写字母转为下划线加小写字母
        // A one-word prefix has no underscore after conversion, so there is no sort code and the
        // result is an empty string.
        if (tab.indexOf('_') == -1) {
            return "";
        }
        sortCode = tab.substring(tab.indexOf('_') + 1);

        String key = sortCode + "_tableAttr";
        Object contentOb = LoadCacheFactory.getInstance().getCacheManager("").getCacheObjectByKey(key);//获取缓存配置参数

        String content = String.valueOf(contentOb);
        if (Validator.isNotNull(content)) {
            return content;
        }

        // Without a cached entry, a default setting string is built from the table name.
        return "1;*;info_id;" + tab;

    }

    /**
     * 将大写字母转为下划线加小写字母
     *
     * @param param
     * @return
     */
    private String upperCharToUnderLine(String param) {
        Pattern p = Pattern.compile("[A-Z]");
        if (param == null || param.equals("")) {
            return "";
        }
        StringBuilder builder = new StringBuilder(param);
        Matcher mc = p.matcher(param);
        // Each replacement makes the builder one character longer, so i shifts the match
        // positions. In "sysRulesProd", P is found at 8 but replaced at 9.
        int i = 0;
        while (mc.find()) {
            builder.replace(mc.start() + i, mc.end() + i, "_" + mc.group().toLowerCase());
            i++;
        }

        // A leading capital would leave a leading underscore: "UserInfo" gives "_user_info", then
        // "user_info".
        if ('_' == builder.charAt(0)) {
            builder.deleteCharAt(0);
        }
        return builder.toString();
    }

    /**
     * 是否为数值字符串标识判断
     *
     * @param str
     * @return
     */
    private boolean isNumeric(String str) {
        // Accepts an optional minus sign, digits and up to six decimals: "12", "-3.5" and
        // "1.123456" match, while ".5", "1e3" and "1.1234567" do not.
        Pattern pattern = Pattern.compile("(^[0-9]+(\\.[0-9]{1,6})?$)|(^\\-[0-9]+(\\.[0-9]{1,6})?$)");
        return pattern.matcher(str).matches();
    }

    /**
     * 是否为日期字段标识判断
     *
     * @param str
     * @return
     */
    private boolean isDate(String str) {
        // Matches a date such as 2019-9-5, or a date followed by a time with two-digit hours,
        // minutes and seconds.
        Pattern pattern = Pattern.compile("(\\d{4}-\\d{1,2}-\\d{1,2})|(\\d{4}-\\d{1,2}-\\d{1,2}\\s\\d{2}:\\d{2}:\\d{2})");
        return pattern.matcher(str).matches();
    }

    public static void main(String[] args) {
        FelEngine fel = new FelEngineImpl();
        FelContext ctx = fel.getContext();
        ctx.set("totalMoney", 100);
        ctx.set("buyFee", 10);
        ctx.set("sellFee", 20);
        ctx.set("flag", "buy");
        // Prints 100*10+20 = 1020.
        System.out.println("普通运算->" + fel.eval("totalMoney*buyFee+sellFee"));
        // flag equals 'buy', so the ternary gives 100+10 = 110.
        System.out.println("三目运算->" + fel.eval("(flag=='buy')?(totalMoney+buyFee):(sellFee)"));

        //阶梯费率
        ctx.set("price", 40000);
        // A tiered rate: 6% up to 50000, 8% from 50000 to 100000, and 10% above that. 40000 gives
        // 2400, 80000 gives 3000+2400 = 5400, and 120000 gives 3000+4000+2000 = 9000.
        String cals = "(price<=50000)?(price*0.06):((price>50000&&price<=100000)?(50000*0.06+(price-50000)*0.08):(50000*0.06+50000*0.08+(price-100000)*0.1))";
        System.out.println("40000判断&&计算情况1->" + fel.eval(cals));

        ctx.set("price", 80000);
        System.out.println("80000判断&&计算情况2->" + fel.eval(cals));

        ctx.set("price", 120000);
        System.out.println("120000判断&&计算情况3->" + fel.eval(cals));

        //访问数组
        int[] intArray = {1, 2, 3};
        ctx.set("intArray", intArray);
        // Indexes are zero-based, so this prints 2.
        System.out.println("访问数组->" + fel.eval("intArray[1]"));

        //访问Map 获取指定key对应value值
        Map<String, String> m = new HashMap<String, String>();
        m.put("user1", "user111");
        m.put("user2", "user222");

        ctx.set("userMap", m);

        // Map values are read with dot syntax, so this prints user111.
        System.out.println("访问Map指定key对应value->" + fel.eval("userMap.user1"));

        //调用静态方法 Math.pow(x的y次方)
        ctx.set("x", 2);
        ctx.set("y", 3);
        // $('Math') calls a static method of the named class; pow(2,3) gives 8.
        cals = "$('Math').pow(x,y)";
        System.out.println("调用静态方法Math.pow(x的y次方)->" + fel.eval(cals));

        //自定义类方法调用
        try {
            ctx.set("nowDate", DateUtils.parse("2019-09-05"));
            ctx.set("day", 3);
            // The same syntax reaches the project's own DateUtils static methods, with the context
            // variables passed as arguments.
            cals = "$('com.norvevo.tools.DateUtils').beforeNDays(nowDate,day)";

            Date befDate = (Date) fel.eval(cals);
            System.out.println("调用自定义类的方法->" + DateUtils.format(befDate, DateUtils.FmtStr.yyyyMMdd.toString()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

}
