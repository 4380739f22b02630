package com.quatetix.hsm.exception;

/**
 * SDS异常类
 * @ClassName SwsdsException
 * <p>
 */
public class SwsdsException extends Exception {
	/**序列化UID**/
	private static final long serialVersionUID = 1L;
	/**无参构造函数**/
	public SwsdsException() {}
	/**带参构造函数**/
	public SwsdsException(String msg) {
		// Checked exception; the message is passed to Exception unchanged.
		super(msg);
	}
}
