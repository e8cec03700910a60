/*
 * Spring MVC controller that turns HTTP requests under /info/ into calls on an ApiService named
 * infoService and turns its replies into JSON-ready results. Each endpoint copies the request
 * parameters into a map and adds a "method" key naming the operation. It wraps that map in a
 * ParamsVo whose method key picks the handler, either "sortInfoAction" or "metadataAction", and
 * passes it to doInfoService. doInfoService uses a local service bean when one can be found and
 * falls back to an RPC call otherwise. Write endpoints reply with a ResultMsg flagged "T" or "F";
 * list endpoints reply with a map holding "total" and "rows".
 */
package com.norvevo.ius.controller;

import com.norvevo.api.api.ApiService;
import com.norvevo.api.vo.AouthSecurity;
import com.norvevo.api.vo.ParamsVo;
import com.norvevo.api.vo.ResultEntity;
import com.norvevo.api.vo.ResultMsg;
import com.norvevo.database.constant.SpringContextLoader;
import com.norvevo.database.model.Page;
import com.norvevo.rpc.common.LoadRpcService;
import com.norvevo.tools.StrUtil;
import com.norvevo.uct.common.ToolsUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class InfoAction extends BaseAction {

    /**
     * Injection is optional, so this field may still be null when the controller starts;
     * doInfoService fills it on first use when the Spring context holds an "infoService" bean.
     */
    @Autowired(required = false)
    @Qualifier("infoService")
    private ApiService infoService;

    @AouthSecurity
    @RequestMapping(value={"/info/"})
    @ResponseBody
    public Object doInvoke(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The "doCode" parameter names the handler to dispatch to and falls back to "dymicSql"
        // when it is absent.
        String doCode = StrUtil.doNull(request.getParameter("doCode"), "dymicSql");
        Map<String, String> paramMap = this.getParameterMap(request);
        log.info("parmMap-->" + paramMap);
        String uri = request.getRequestURI();
        // The inherited doInvoke resolves a method on this class from the URI and doCode; it
        // returns null when nothing matches.
        Method method2Invoke = this.doInvoke(this.getClass(), request, response, uri, doCode);
        try {
            if (null != method2Invoke) {
                // The resolved method is called reflectively with exactly (request, response), so
                // any target must take those two parameters in that order.
                return method2Invoke.invoke(this, request, response);
            }
            // An unknown action goes to the error page and returns null, so no response body is
            // written here.
            this.gotoErrorPage(request, response, "\u8bf7\u6c42\u7684Action\u5730\u5740\u672a\u5b9a\u4e49");
            return null;
        }
        catch (Exception e) {
            log.info("\u6267\u884c\u5931\u8d25(doInvoke)\uff1a", e);
            ResultMsg msg = new ResultMsg("F", "\u8bf7\u6c42\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
            JSONObject json = JSONObject.fromObject(msg);
            return json;
        }
    }

    @AouthSecurity
    @RequestMapping(value={"/info/saveInfo"}, method={RequestMethod.POST})
    @ResponseBody
    public ResultMsg saveSortInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ResultMsg msg = null;
        Map<String, String> params = this.getParameterMap(request);
        // The "method" key tells the handler which operation to run and overwrites any "method"
        // parameter the client sent.
        params.put("method", "save");
        ParamsVo vo = new ParamsVo();
        vo.setParams(params);
        vo.setMethodKey("sortInfoAction");
        ResultEntity entity = this.doInfoService(vo);
        // Success here means only that the service returned an entity whose string form is not
        // null by StrUtil's test; that string becomes the message of the "T" result, otherwise the
        // service's own message is returned with "F".
        if (StrUtil.isNotNull(String.valueOf(entity.getEntity()))) {
            msg = new ResultMsg("T", String.valueOf(entity.getEntity()));
        } else {
            msg = new ResultMsg("F", entity.getMessage());
        }
        return msg;
    }

    @AouthSecurity
    @RequestMapping(value={"/info/delInfo"}, method={RequestMethod.GET})
    @ResponseBody
    public ResultMsg delSortInfo(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ResultMsg msg = null;
        Map<String, String> params = this.getParameterMap(request);
        // Same request shape as saveSortInfo, with "del" as the operation.
        params.put("method", "del");
        ParamsVo vo = new ParamsVo();
        vo.setParams(params);
        vo.setMethodKey("sortInfoAction");
        ResultEntity entity = this.doInfoService(vo);
        if (StrUtil.isNotNull(String.valueOf(entity.getEntity()))) {
            msg = new ResultMsg("T", String.valueOf(entity.getEntity()));
        } else {
            msg = new ResultMsg("F", entity.getMessage());
        }
        return msg;
    }

    @AouthSecurity
    @RequestMapping(value={"/info/createDatabase"}, method={RequestMethod.POST})
    @ResponseBody
    protected ResultMsg createDatabase(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Starts out as a failure, so this fixed "F" message is what the client gets when the
        // service returns no entity at all.
        ResultMsg msg = new ResultMsg("F", "\u6570\u636e\u5e93\u521b\u5efa\u5931\u8d25");
        Map<String, String> params = this.getParameterMap(request);
        // The datasource defaults to "plateform" and is written back into params so that the
        // service always receives a value.
        String useDatasource = StrUtil.doNull(params.get("useDatasource"), "plateform");
        String databaseName = params.get("databaseName");
        // Returns early without calling the service when no database name is given.
        if (StrUtil.isNull(databaseName)) {
            msg = new ResultMsg("F", "\u6570\u636e\u5e93\u540d\u4e0d\u80fd\u4e3a\u7a7a\uff01");
            return msg;
        }
        params.put("useDatasource", useDatasource);
        params.put("method", "createDatabase");
        ParamsVo vo = new ParamsVo();
        vo.setParams(params);
        vo.setMethodKey("sortInfoAction");
        ResultEntity entity = this.doInfoService(vo);
        if (entity != null) {
            String entityResult = String.valueOf(entity.getEntity());
            // Unlike save and delete, success here requires the entity to be exactly the string
            // "T"; any other value, such as "F" or a generated id, is reported as a failure
            // carrying the service's message.
            if (StrUtil.isNotNull(entityResult) && "T".equals(entityResult)) {
                msg = new ResultMsg("T", String.valueOf(entity.getEntity()));
            } else {
                msg = new ResultMsg("F", entity.getMessage());
            }
        }
        log.info("\u6570\u636e\u5e93\u521b\u5efa\u7ed3\u679c\uff1a" + msg);
        return msg;
    }

    @AouthSecurity
    @RequestMapping(value={"/info/publish"}, method={RequestMethod.GET})
    @ResponseBody
    public ResultMsg publish(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Follows the same pattern as createDatabase: a default "F" result that is replaced only
        // when the service returns an entity, and success only when that entity equals "T".
        ResultMsg msg = new ResultMsg("F", "\u542f\u7528\u5931\u8d25");
        Map<String, String> params = this.getParameterMap(request);
        params.put("method", "publish");
        ParamsVo vo = new ParamsVo();
        vo.setParams(params);
        vo.setMethodKey("sortInfoAction");
        ResultEntity entity = this.doInfoService(vo);
        if (entity != null) {
            String entityResult = String.valueOf(entity.getEntity());
            if (StrUtil.isNotNull(entityResult) && "T".equals(entityResult)) {
                msg = new ResultMsg("T", String.valueOf(entity.getEntity()));
            } else {
                msg = new ResultMsg("F", entity.getMessage());
            }
        }
        log.info("\u6570\u636e\u8868\u542f\u7528\u7ed3\u679c\uff1a" + msg);
        return msg;
    }

    @AouthSecurity
    @RequestMapping(value={"/info/stop"}, method={RequestMethod.GET})
    @ResponseBody
    public ResultMsg stopInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, String> params = this.getParameterMap(request);
        ResultMsg msg = null;
        // Same request shape and success test as saveSortInfo, with "stop" as the operation.
        params.put("method", "stop");
        ParamsVo vo = new ParamsVo();
        vo.setParams(params);
        vo.setMethodKey("sortInfoAction");
        ResultEntity entity = this.doInfoService(vo);
        if (StrUtil.isNotNull(String.valueOf(entity.getEntity()))) {
            msg = new ResultMsg("T", String.valueOf(entity.getEntity()));
        } else {
            msg = new ResultMsg("F", entity.getMessage());
        }
        return msg;
    }

    @RequestMapping(value={"/info/listInfo"}, method={RequestMethod.GET})
    @ResponseBody
    public Object listInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, String> params = this.getParameterMap(request);
        HashMap<String, Object> data = new HashMap<String, Object>();
        params.put("method", "list");
        ParamsVo vo = new ParamsVo();
        vo.setParams(params);
        vo.setMethodKey("sortInfoAction");
        ResultEntity entity = this.doInfoService(vo);
        if (!ToolsUtil.isEmpty(entity.getEntity())) {
            if (entity.getEntity() instanceof Page) {
                Page pageList = (Page)entity.getEntity();
                data.put("total", pageList.getCount());
                data.put("rows", pageList.getPageObjects());
            } else {
                // Any non-empty entity that is not a Page is cast to List, so the handler must
                // return one of those two types here.
                List list = (List)entity.getEntity();
                data.put("total", list.size());
                data.put("rows", list);
            }
        } else {
            // For an empty result "total" is the string "0" and no "rows" key is added, while
            // other results put a number in "total", so clients must accept both forms.
            data.put("total", "0");
        }
        return data;
    }

    @AouthSecurity
    @RequestMapping(value={"/info/saveMetadata"}, method={RequestMethod.POST})
    @ResponseBody
    public ResultMsg saveMetadata(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ResultMsg msg = null;
        Map<String, String> params = this.getParameterMap(request);
        params.put("method", "save");
        ParamsVo vo = new ParamsVo();
        vo.setParams(params);
        // "metadataAction" sends the same save, del and list operations to the metadata handler
        // instead of the sort-info handler.
        vo.setMethodKey("metadataAction");
        ResultEntity entity = this.doInfoService(vo);
        if (StrUtil.isNotNull(String.valueOf(entity.getEntity()))) {
            msg = new ResultMsg("T", String.valueOf(entity.getEntity()));
        } else {
            msg = new ResultMsg("F", entity.getMessage());
        }
        return msg;
    }

    @AouthSecurity
    @RequestMapping(value={"/info/delMetadata"}, method={RequestMethod.GET})
    @ResponseBody
    public ResultMsg delMetadata(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ResultMsg msg = null;
        Map<String, String> params = this.getParameterMap(request);
        params.put("method", "del");
        ParamsVo vo = new ParamsVo();
        vo.setParams(params);
        vo.setMethodKey("metadataAction");
        ResultEntity entity = this.doInfoService(vo);
        if (StrUtil.isNotNull(String.valueOf(entity.getEntity()))) {
            msg = new ResultMsg("T", String.valueOf(entity.getEntity()));
        } else {
            msg = new ResultMsg("F", entity.getMessage());
        }
        return msg;
    }

    /**
     * Mirrors listInfo, with the request sent to the metadata handler.
     */
    @RequestMapping(value={"/info/listMetadata"}, method={RequestMethod.GET})
    @ResponseBody
    public Object listMetadata(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, String> params = this.getParameterMap(request);
        HashMap<String, Object> data = new HashMap<String, Object>();
        params.put("method", "list");
        ParamsVo vo = new ParamsVo();
        vo.setParams(params);
        vo.setMethodKey("metadataAction");
        ResultEntity entity = this.doInfoService(vo);
        if (!ToolsUtil.isEmpty(entity.getEntity())) {
            if (entity.getEntity() instanceof Page) {
                Page pageList = (Page)entity.getEntity();
                data.put("total", pageList.getCount());
                data.put("rows", pageList.getPageObjects());
            } else {
                List list = (List)entity.getEntity();
                data.put("total", list.size());
                data.put("rows", list);
            }
        } else {
            data.put("total", "0");
        }
        return data;
    }

    /**
     * Setting the service here skips both the context lookup and the RPC fallback in
     * doInfoService.
     */
    public void setInfoService(ApiService infoService) {
        this.infoService = infoService;
    }

    /**
     * Resolves the service lazily: the injected field first, then a Spring context lookup by name,
     * which is cached in the field so the lookup runs only while no bean has been found.
     */
    protected ResultEntity doInfoService(ParamsVo vo) {
        if (null == this.infoService) {
            Object obj = SpringContextLoader.getBean("infoService");
            if (obj != null) {
                this.infoService = (ApiService)obj;
            }
        }
        // no local service bean: call it remotely
        if (null == this.infoService) {
            return LoadRpcService.service().doService("infoService", vo.getMethodKey(), "xml", vo.getParams(), null);
        }
        // A local service receives the whole ParamsVo, while the remote path above receives only
        // its method key and parameter map, with the "xml" format and a null last argument.
        return this.infoService.doService(vo);
    }
}
