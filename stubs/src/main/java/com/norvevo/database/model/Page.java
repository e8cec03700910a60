/* Stand-in for the framework's page of rows: total count, the rows of this page and the number of pages. */
package com.norvevo.database.model;

import java.io.Serializable;
import java.util.List;

@SuppressWarnings("rawtypes")
public class Page implements Serializable {
	private static final long serialVersionUID = 1L;

	private long count;
	private List pageObjects;
	private int pageCount;

	/** pageCount = ceil(count / pageSize). */
	public Page(long count, int pageSize, List pageObjects) {
		this.count = count;
		this.pageObjects = pageObjects;
		this.pageCount = pageSize > 0 ? (int) ((count + pageSize - 1) / pageSize) : 0;
	}

	public long getCount() {
		return count;
	}

	public List getPageObjects() {
		return pageObjects;
	}

	public int getPageCount() {
		return pageCount;
	}
}
