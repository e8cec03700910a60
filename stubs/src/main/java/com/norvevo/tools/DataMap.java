/* Stand-in for the framework's row map: the type of every row the DAO and JDBC helpers give back; keeps the
   order in which columns are put (ByLinkedObjInfo / selectLinked rows keep the column order of the select). */
package com.norvevo.tools;

import java.util.LinkedHashMap;

public class DataMap extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
