/* Stand-in for the info server's column metadata: attribute name, data type, restriction (1 = key) and column name. */
package com.norvevo.info.entity;

public class PubMetadata {
	private String dataAttr;
	private String dataType;
	private String dataRestrict;
	private String dataShortName;

	public String getDataAttr() {
		return dataAttr;
	}

	public void setDataAttr(String dataAttr) {
		this.dataAttr = dataAttr;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getDataRestrict() {
		return dataRestrict;
	}

	public void setDataRestrict(String dataRestrict) {
		this.dataRestrict = dataRestrict;
	}

	public String getDataShortName() {
		return dataShortName;
	}

	public void setDataShortName(String dataShortName) {
		this.dataShortName = dataShortName;
	}
}
