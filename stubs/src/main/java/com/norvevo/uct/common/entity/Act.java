/* Stand-in for the user centre's permission (act) bean: callers only test whether a signed-in user holds an act
   (LoginUser.getActMap() by act ename), so it carries no fields. */
package com.norvevo.uct.common.entity;

import java.io.Serializable;

public class Act implements Serializable {
	private static final long serialVersionUID = 1L;
}
