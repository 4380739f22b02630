/*
 * Unchecked exception that holds only a message, so methods that throw it need not declare it.
 */
package com.quatetix.jce.exception;

/**
 * 不支持的参数或操作
 */
public class NotSupportException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NotSupportException(String message) {
		super(message);
	}
}
