/* Stand-in for the framework's DAO interface: runs the MyBatis statement named by a MethodParam
   (namespace + "." + key) with its parameter map; rows come back as DataMaps. */
package com.norvevo.database.db;

import java.util.List;

import com.norvevo.database.model.MethodParam;

@SuppressWarnings("rawtypes")
public interface IDao {
	List select(MethodParam mp);

	Object selectSingle(MethodParam mp);

	long count(MethodParam mp);

	Object pageSelect(MethodParam mp);

	boolean edit(MethodParam mp);
}
