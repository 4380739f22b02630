/*
 * Fills the first len bytes of buf with value; the JDK call is fully qualified because this class
 * is also named Arrays.
 */
package com.quatetix.util;

public class Arrays {

	/**
	 * 将buf的前len个字节置为value
	 */
	public static void bytesFill(byte[] buf, byte value, int len) {
		java.util.Arrays.fill(buf, 0, len, value);
	}
}
