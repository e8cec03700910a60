/* Stand-in for the framework's service error (unchecked), thrown when a service method fails. */
package com.norvevo.exception;

public class ServiceException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
