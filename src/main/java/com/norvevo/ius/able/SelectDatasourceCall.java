/*
 * Runs one SQL query on a named data source as a Callable. It registers the source if it is not
 * yet known, switches the thread's current data source for the query, and restores the previous
 * one in finally. The query is paged only when both the page index and the page size are positive;
 * otherwise it is a plain select.
 */
package com.norvevo.ius.able;

import com.norvevo.database.constant.SpringContextLoader;
import com.norvevo.database.datasource.DynamicDataSource;
import com.norvevo.database.datasource.DynamicDataSourceHolder;
import com.norvevo.database.db.IDao;
import com.norvevo.database.model.MethodParam;

import java.util.concurrent.Callable;

/**
 * 通过线程获取查询数据
 */
public class SelectDatasourceCall implements Callable<Object> {
	private String sql;//需要执行的查询sql
	private String datasource;//查询的数据源
	private int pageIndex=0;//查询页码
	private int pageSize=0;//查询的页容量
	/**
	 * Picks the "ByLinkedObjInfo" mapper statement instead of "ByObjInfo".
	 */
	private boolean ifSort = false;//是否排序
	public SelectDatasourceCall(String sql, String datasource) {
		this.datasource = datasource;
		this.sql = sql;
	}
	
	public SelectDatasourceCall(String sql, String datasource,int _pageIndex,int _pageSize) {
		this.datasource = datasource;
		this.sql = sql;
		this.pageIndex = _pageIndex;
		this.pageSize = _pageSize;
	}
	
	public SelectDatasourceCall(String sql, String datasource,int _pageIndex,int _pageSize,boolean _ifSort) {
		this.datasource = datasource;
		this.sql = sql;
		this.pageIndex = _pageIndex;
		this.pageSize = _pageSize;
		this.ifSort = _ifSort;
	}

	@Override
	public Object call() throws Exception {
		IDao dao = (IDao)SpringContextLoader.getBean("iusPubDao");
		if(!DynamicDataSource.getInstance().checkDataSource(datasource)) DynamicDataSource.getInstance().addDataSource(datasource);
		// Saving and restoring the previous source matters when this runs on a pooled thread or on
		// the caller's own thread, since otherwise later queries there would hit this source.
		String before = DynamicDataSourceHolder.getDataSource();
		DynamicDataSourceHolder.putDataSource(datasource);
		try{
		MethodParam param = new MethodParam(ifSort?"ByLinkedObjInfo":"ByObjInfo","","","com.norvevo.ius.sql.DymicMapper");
		param.setParams("dyncSql", sql);
		
		// pageIndex 2 and pageSize 5000 gives a paged select; 0 and 0, the defaults, give a full
		// select.
		if(pageSize>0 && pageIndex>0){
			param.setPageIndex(pageIndex);
			param.setPageSize(pageSize);
			return dao.pageSelect(param);
		}

		return dao.select(param);
		}finally{
			DynamicDataSourceHolder.putDataSource(before);
		}
	}

}
