/*
 * Runs one spreadsheet export as a Callable and reports back through the shared resqData map. call
 * reads the target path, name and type from resqData. With no exportType it pages through
 * iusService and uses the column titles stored under "data_titles". Otherwise it pages a whole
 * table with plain SQL. Both paths build an .xlsx streaming workbook or an .xls workbook, add each
 * page at a computed row offset and write the file once at the end. exportConfig builds the
 * "data_titles" list from export configuration rows and resolves each column's dictionary.
 */
package com.norvevo.ius.able;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.norvevo.api.api.ApiService;
import com.norvevo.api.vo.ParamsVo;
import com.norvevo.api.vo.ResultEntity;
import com.norvevo.cache.util.Validator;
import com.norvevo.client.StringUtil;
import com.norvevo.database.model.Page;
import com.norvevo.excp.ExcelExpUtil;
import com.norvevo.ius.plugin.IusPluginUtil;
import com.norvevo.tools.StrUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportDataTask implements Callable<Integer> {
	private Logger log = LoggerFactory.getLogger(ExportDataTask.class);
	private ParamsVo vo;
	private ApiService iusService;
	private Map<String,Object> resqData;
	/**
	 * Rows requested per page on both paths, which also fixes the offsets: page n starts near row
	 * (n-1)*5000.
	 */
	private int exportPageSize = 5000;
	public ExportDataTask(){}
	/**
	 * 导出数据线程
	 * @param vo 查询参数对象
	 * @param iusService 查询接口
	 * @param resqData 设置线程执行结果
	 * resqData 如无错误信息返回则表示导出成功
	 */
	public ExportDataTask(ParamsVo vo,ApiService iusService,Map<String,Object> resqData){
		this.vo = vo;
		this.iusService = iusService;
		this.resqData = resqData;
	}
	
	/**
	 * Lets an instance built with the no-argument constructor be configured; call needs all three
	 * values set.
	 */
	public void setParams(ParamsVo vo,ApiService iusService,Map<String,Object> resqData){
		this.vo = vo;
		this.iusService = iusService;
		this.resqData = resqData;
	} 

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Integer call() throws Exception {
		try{
			// String.valueOf turns a missing key into the text "null" instead of throwing.
			String filePath = String.valueOf(resqData.get("filePath"));
			String fileName = String.valueOf(resqData.get("fileName"));
			String fileType = String.valueOf(resqData.get("fileType"));
			log.info("filePath->"+filePath);
			log.info("fileName->"+fileName);
			
			// Only an exact ".xlsx" selects the streaming workbook; any other value, including a
			// missing one, gives an .xls file.
			boolean isxlsx = ".xlsx".equals(fileType);
			long totalRows = 0;
			// An empty exportType means a configured page export; any value means a full dump of
			// the table named in tableName.
			if(StrUtil.isNull(vo.getParamsToStr("exportType"))){
				totalRows = exportByPageNameFormName(filePath, fileName, isxlsx);
			}else{
				Workbook workbook = null;
				boolean hasMorePages = true;
				if(isxlsx){
					//大批量导出数据
					workbook = ExcelExpUtil.getSXSSFWorkbook(100);
				}else{
					workbook = ExcelExpUtil.getHSSFWorkbook();
				}
				log.info("全表数据导出，则默认取数据结果集中第1条数据的字段名称为表头。");
				int pageIndex = 1;
				// Backticks in the table name are doubled so the name cannot end the quoted
				// identifier early.
				String sql = "select * from `"+vo.getParamsToStr("tableName").replace("`", "``")+"`";
				String datasource = vo.getParamsToStr("sysName");
				log.info("数据查询sql->"+sql);
				log.info("数据源datasource->"+datasource);
				
				// The sheet name is the fileName parameter, falling back to exportFileName.
				String exportFileName = StrUtil.doNull(vo.getParamsToStr("fileName"), vo.getParamsToStr("exportFileName"));
				log.info("sheetName->"+exportFileName);
				do{
					// Page 1 starts at row 0 and page 3 at 10000 before the adjustment a few lines
					// below.
					int rowNum = (pageIndex-1) * exportPageSize;
					
					Page page = (Page)IusPluginUtil.getInstance().select(datasource, sql, pageIndex, exportPageSize);
					// Takes the query's total count, unlike the configured path, which adds up the
					// rows it writes.
					totalRows = page.getCount();
					// An empty page ends the loop and records ex_msg, which also suppresses the
					// completion log.
					if(StrUtil.isEmpty(page.getPageObjects())){
						log.info("查询结果无数据，暂不进行导出处理！");
						resqData.put("ex_msg", "查询结果无数据，暂不进行导出处理！");
						hasMorePages = false;
						
					}else{
						log.info(pageIndex+").查询出数据["+page.getPageObjects().size()+"]条。");
						// Stops once the current page reaches the page count; the index only
						// advances when more pages remain.
						if(pageIndex >= page.getPageCount()){
							hasMorePages = false;
						}else{
							pageIndex++;
						}
						// Every page after the first moves down one row, so page 2 starts at 5001
						// rather than 5000.
						if(rowNum>0)rowNum++;
						ExcelExpUtil.doInvoke(workbook,exportFileName, null, page.getPageObjects(), rowNum);
						page = null;
					}
				}while(hasMorePages);
				
				if(null != workbook){
					ExcelExpUtil.writeXlsx(workbook, filePath, fileName);
				}
			}
			
			// A missing ex_msg is the success signal, so completion is logged only then.
			if(!resqData.containsKey("ex_msg")){
				log.info("本次共计导出数据["+totalRows+"]条。");
				log.info("文件生成完成："+filePath+"/"+fileName);
			}
		}catch(Exception e){
			// Any failure is turned into an ex_msg entry and the return value 0, so callers read
			// errors from resqData rather than from an exception.
			e.printStackTrace();
			resqData.put("ex_msg", "发生异常："+e.getMessage());
			return 0;
		}
		
		return 1;
	}
	
	/**
	 * Pages through iusService.doService, writing each page with the configured column titles, and
	 * returns the number of rows written. It changes the caller's vo by setting rows, _resultType
	 * and page. A Page result repeats until its page count is reached, a List result is taken as
	 * the whole set in one pass, and a null or other result stops the loop.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private long exportByPageNameFormName(String filePath, String fileName,
			boolean isxlsx) throws Exception {
		boolean hasMorePages = true;
		long totalRows=0;
		int pageIndex = 1;
		
		vo.setParams("rows", exportPageSize);//导出结果集每页条数
		List<Map> cells = (List<Map>)resqData.get("data_titles");
		// Without configured titles, cells is passed to doInvoke as it is.
		if(StrUtil.isEmpty(cells)){
			log.info("未配置表头，则默认取数据结果集中第1条数据的字段名称为表头。");
			
		}else{
			log.info("已配置表头，共记配置["+cells.size()+"]个！");
		}
		
		String exportFileName = StrUtil.doNull(vo.getParamsToStr("fileName"), vo.getParamsToStr("exportFileName"));
		log.info("sheetName->"+exportFileName);
		Workbook workbook = null;
		if(isxlsx){
			//大批量导出数据
			workbook = ExcelExpUtil.getSXSSFWorkbook(100);
		}else{
			//小批量数据导出操作
			workbook = ExcelExpUtil.getHSSFWorkbook();
		}
		do{
			vo.setParams("_resultType","F");
			vo.setParams("page", pageIndex);
			
			int rowNum = (pageIndex-1) * exportPageSize;
			
			ResultEntity entity = iusService.doService(vo);
			// A null entity ends the loop without writing anything or setting ex_msg.
			if(null == entity.getEntity()){
				hasMorePages = false;
			}else{
				List<Map> list = new ArrayList<Map>();
				if(entity.getEntity() instanceof Page){
					Page page = (Page)entity.getEntity();
					if(!Validator.isEmpty(page.getPageObjects())){
						list.addAll(page.getPageObjects());
						if(pageIndex>= page.getPageCount()){
							hasMorePages = false;
						}else{
							pageIndex++;
						}
					}else hasMorePages = false;
					
				}else if(entity.getEntity() instanceof List<?>){
					list = (List<Map>)entity.getEntity();
					hasMorePages = false;
				}else hasMorePages = false;
				
				log.info(pageIndex+").查询出数据["+list.size()+"]条。");
				// Running sum across pages, e.g. 5000 + 5000 + 1200 = 11200 for three pages.
				totalRows += list.size();
				if(!list.isEmpty()){
					// Same shift as the full-table path: page 2 starts at row 5001.
					if(rowNum>0)rowNum++;
					ExcelExpUtil.doInvoke(workbook,exportFileName, cells, list, rowNum);
					list = null;
				}else{
					log.info("查询结果无数据，暂不进行导出处理！");
					resqData.put("ex_msg", "查询结果无数据，暂不进行导出处理！");
				}
			}
			
		}while(hasMorePages);
		
		if(null != workbook){
			ExcelExpUtil.writeXlsx(workbook, filePath, fileName);
		}
		
		return totalRows;
	} 
	
	/**
	 * Builds {"data_titles": list} from the sys_export_conf rows whose p_id is formName_pageName,
	 * ordered by order_no then create_time. Each entry holds the row under "attrName", a "title",
	 * and for dictionary columns a "data_dict" map. The returned map is empty when both names are
	 * empty or when no rows match.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map<String,Object> exportConfig(String pageName, String formName) {
		Map<String,Object> resqData = new HashMap<String,Object>();
		if(StrUtil.isNull(pageName) && StrUtil.isNull(formName)){
			return resqData;
		}
		// For formName "user" and pageName "list" the key is "user_list"; single quotes are
		// doubled before it goes into the SQL.
		String pid = formName+"_"+pageName;
		List<Map> list = (List<Map>)IusPluginUtil.getInstance().select("plateform", "select * from sys_export_conf where p_id='"+pid.replace("'", "''")+"' order by order_no,create_time", 0, 0);  //根据pid查询导出配置
		if(StrUtil.isEmpty(list)) return resqData;
		
		List<Map> result = new ArrayList<Map>();
		int size = list.size();
		for(int i=0;i<size;i++){
			Map<String, String> map = list.get(i);
			
			Map<String, Object> data = new HashMap<String, Object>();
			
			// Type "3" builds the dictionary from the model's own table using the val and text
			// columns named in dictCof. Type "2" reads sys_data_item by dict code and maps
			// itemValue to itemText. Other types get no data_dict.
			if("3".equals(map.get("attrType"))){
				JSONObject obj = JSON.parseObject(map.get("dictCof"));
				List dictList = getDictList("", obj);
				Map dictMap = getDicts(dictList,obj.getString("val"), obj.getString("text"));
				data.put("data_dict", dictMap);
				dictList = null;
				
			}else if("2".equals(map.get("attrType"))){
				JSONObject obj = JSON.parseObject(map.get("dictCof"));
				List dictList = getDictList(obj.getString("dict"), obj);
				Map dictMap = getDicts(dictList, "itemValue", "itemText");
				data.put("data_dict", dictMap);
				dictList = null;
			}
			
			// Adds the camel-cased table name to the fetched row itself, which is then stored
			// whole under "attrName".
			map.put("table_name", StringUtil.toCamelNamed(map.get("tableName")));
			data.put("attrName", map);
			String title = map.get("attrTitle");
			//EN:使用属性名称，FD:使用字段名称，其他:使用标题
			switch(String.valueOf(map.get("expTitleType"))){
				case "EN" : title = map.get("attrName"); break;
				case "FD" : title = map.get("attrField"); break;
			}
			// Only "T" gives upper case; any other value, including a missing one, gives lower
			// case.
			data.put("title", "T".equals(map.get("ifTitleCap")) ? title.toUpperCase() : title.toLowerCase());
			result.add(data);
		}
		
		list = null;
		resqData.put("data_titles", result);
		
		return resqData;
	}
	
	/**
	 * Maps each row's key field to its valName field; when keys repeat, the last row wins.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Map<String,String> getDicts(List<Map> data,String key,String valName){
		Map dictMap = new HashMap();
		int size = data.size();
		for(int i=0;i<size;i++){
			Map<String, String> map = data.get(i);
			dictMap.put(map.get(key), map.get(valName));
		}
		return dictMap;
	}
	
	/**
	 * With a category code, selects item values and texts from sys_data_item in the "plateform"
	 * source. Without one, it reads the page-parameter cache entry formName_pageName named in obj
	 * and derives the table, columns and data source from it.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private List getDictList(String enameCode,JSONObject obj){
		String sql = null;
		String datasource = "plateform";
		if(StrUtil.isNotNull(enameCode)){
			sql = "select item_value,item_text from sys_data_item where cate_ename='"+enameCode.replace("'", "''")+"'";
		}else{
			//从页面参数缓存中取对象类型及数据源
			Map map = (Map)CacheHelper.getInstance().getIusParamCache(obj.getString("formName")+"_"+obj.getString("pageName"));
			// Drops the first two characters of modelTypes, then converts the remaining name to an
			// underscored table name.
			String objName = String.valueOf(map.get("modelTypes")).substring(2);
			String tableName = StringUtil.upperCharToUnderLine(objName);
			String columns = StringUtil.upperCharToUnderLine(obj.getString("val"))+","+StringUtil.upperCharToUnderLine(obj.getString("text"));
			// The query then runs against the page's own data source rather than "plateform".
			datasource = String.valueOf(map.get("sysName"));
			sql = "select "+columns+" from "+tableName;
		}
		log.info("dict sql->"+sql);
		return (List)IusPluginUtil.getInstance().select(datasource, sql, 0, 0);
	}
}
