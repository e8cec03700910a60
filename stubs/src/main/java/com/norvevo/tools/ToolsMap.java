/* Stand-in for the framework's plain string-keyed map. */
package com.norvevo.tools;

import java.util.HashMap;

public class ToolsMap<V> extends HashMap<String, V> {
	private static final long serialVersionUID = 1L;
}
