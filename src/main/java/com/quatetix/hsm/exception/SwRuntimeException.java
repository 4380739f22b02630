package com.quatetix.hsm.exception;

/**
 * 自定义运行异常类
 * @ClassName SwRuntimeException
 * <p>
 */
public class SwRuntimeException extends RuntimeException{
	/**无参构造函数**/
	public SwRuntimeException(){}
	/**
	 * <p>SwRuntimeException(带参构造函数)</p>
	 * @param message 错误信息
	 */
	public SwRuntimeException(String message) {
		// Unchecked, so callers need not declare or catch it.
		super(message);
	}
}
