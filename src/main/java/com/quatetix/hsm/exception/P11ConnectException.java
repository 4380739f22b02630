package com.quatetix.hsm.exception;

/**
 * PKCS11连接异常类
 * @ClassName P11ConnectException
 * <p>
 */
public class P11ConnectException extends Exception {
	/**序列化UID**/
	private static final long serialVersionUID = 1L;
	/**无参构造函数**/
	public P11ConnectException() {}
	/**带参构造函数**/
	public P11ConnectException(String error) {
		// The message becomes the text returned by getMessage().
		super(error);
	}
}
