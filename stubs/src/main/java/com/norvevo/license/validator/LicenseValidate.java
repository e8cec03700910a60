/* Stand-in for the licence check: always refuses, isEffective() is always false.
   No key, setting or date makes it pass. */
package com.norvevo.license.validator;

public class LicenseValidate {
	private static final LicenseValidate INSTANCE = new LicenseValidate();

	public static LicenseValidate getInstance() {
		return INSTANCE;
	}

	public boolean isEffective() {
		return false;
	}
}
