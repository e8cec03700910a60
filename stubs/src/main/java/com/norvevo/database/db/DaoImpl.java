/* Stand-in for the framework's MyBatis DAO base: statement = spanceName + "." + key, parameter object =
   the MethodParam's live map; map rows become DataMaps with camelCase keys ("obj@col" nested as obj.col). */
package com.norvevo.database.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionTemplate;

import com.norvevo.database.datasource.ConnctionData;
import com.norvevo.database.exception.DaoAccessException;
import com.norvevo.database.model.MethodParam;
import com.norvevo.database.model.Page;
import com.norvevo.tools.DataMap;

@SuppressWarnings({ "rawtypes", "unchecked" })
public abstract class DaoImpl implements IDao {
	private SqlSessionTemplate session;

	public DaoImpl() {}

	public void setSqlSessionFactory(SqlSessionFactory factory) {
		this.session = new SqlSessionTemplate(factory);
	}

	public abstract String getSql(int sqlType);

	public abstract void initSystemCache();

	@Override
	public List select(MethodParam mp) {
		try {
			return rows(session.selectList(id(mp), mp.getParams()));
		} catch (RuntimeException e) {
			throw failed(mp, e);
		}
	}

	@Override
	public Object selectSingle(MethodParam mp) {
		try {
			List list = rows(session.selectList(id(mp), mp.getParams(), new RowBounds(0, 1)));
			return list.isEmpty() ? null : list.get(0);
		} catch (RuntimeException e) {
			throw failed(mp, e);
		}
	}

	/** The number of rows the statement returns. */
	@Override
	public long count(MethodParam mp) {
		final long[] n = { 0 };
		try {
			session.select(id(mp), mp.getParams(), ctx -> n[0]++);
			return n[0];
		} catch (RuntimeException e) {
			throw failed(mp, e);
		}
	}

	/** One pass over the statement's rows: counts them all and keeps those of page pageIndex (1-based). */
	@Override
	public Object pageSelect(MethodParam mp) {
		final int size = mp.getPageSize();
		final long from = size > 0 ? (long) (Math.max(1, mp.getPageIndex()) - 1) * size : 0;
		final long to = size > 0 ? from + size : Long.MAX_VALUE;
		final long[] n = { 0 };
		final List rows = new ArrayList();
		try {
			session.select(id(mp), mp.getParams(), ctx -> {
				long i = n[0]++;
				if (i >= from && i < to) {
					rows.add(row(ctx.getResultObject()));
				}
			});
			return new Page(n[0], size, rows);
		} catch (RuntimeException e) {
			throw failed(mp, e);
		}
	}

	/** Runs the statement as an update (committed unless a Spring transaction is open). */
	@Override
	public boolean edit(MethodParam mp) {
		try {
			session.update(id(mp), mp.getParams());
			return true;
		} catch (RuntimeException e) {
			throw failed(mp, e);
		}
	}

	private static String id(MethodParam mp) {
		return mp.getSpanceName() + "." + mp.getKey();
	}

	private static DaoAccessException failed(MethodParam mp, RuntimeException e) {
		return new DaoAccessException("执行[" + id(mp) + "]失败：" + ConnctionData.rootCause(e).getMessage(), e);
	}

	private static List rows(List raw) {
		List out = new ArrayList(raw.size());
		for (Object o : raw) {
			out.add(row(o));
		}
		return out;
	}

	/** A map row becomes a DataMap with camelCase keys; "obj@col" goes to row.obj.col. */
	private static Object row(Object o) {
		if (!(o instanceof Map)) {
			return o;
		}
		DataMap row = new DataMap();
		for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
			ConnctionData.put(row, e.getKey(), e.getValue());
		}
		return row;
	}
}
