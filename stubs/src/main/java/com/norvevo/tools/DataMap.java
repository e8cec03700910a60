/* Stand-in for the framework's row map: the type of every row the DAO and JDBC helpers give back. */
package com.norvevo.tools;

import java.util.HashMap;

public class DataMap extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
