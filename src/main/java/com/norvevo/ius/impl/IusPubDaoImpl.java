/*
 * Concrete DaoImpl with no SQL of its own and an empty cache initialisation.
 */
package com.norvevo.ius.impl;

import com.norvevo.database.db.DaoImpl;

public class IusPubDaoImpl extends DaoImpl {

	@Override
	public String getSql(int sqlType) {
		return null;
	}
	
	@Override
	public void initSystemCache() {
	}

}
