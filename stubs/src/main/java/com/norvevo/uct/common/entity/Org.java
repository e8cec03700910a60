/* Stand-in for the user centre's organisation bean. Callers only read its declared fields, by reflection, as the
   uct_org columns (no static fields, so no serialVersionUID). */
package com.norvevo.uct.common.entity;

import java.io.Serializable;

public class Org implements Serializable {
	private String orgId;
	private String orgEname;
	private String orgCname;
	private String fatherId;
	private String fullEname;
	private String fullCname;
	private Integer subCount;
	private String sysEname;
	private String delStatus;
	private Long createTime;
	private String createUser;
	private Long updateTime;
	private String updateUser;
}
