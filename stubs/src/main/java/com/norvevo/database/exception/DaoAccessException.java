/* Stand-in for the framework's data-access error (unchecked), thrown by the DAO. */
package com.norvevo.database.exception;

public class DaoAccessException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DaoAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
