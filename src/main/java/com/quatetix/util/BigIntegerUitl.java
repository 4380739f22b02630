/*
 * Converts between BigInteger and fixed 32-byte big-endian unsigned arrays, the form the SM3 test
 * uses for curve parameters and point coordinates.
 */
package com.quatetix.util;

import java.math.BigInteger;

public class BigIntegerUitl {

	/**
	 * @return 32字节大端无符号表示，不足左补0，超出取低32字节
	 */
	public static byte[] asUnsigned32ByteArray(BigInteger n) {
		byte[] tmp = n.toByteArray();
		byte[] val = new byte[32];
		// toByteArray can add a leading sign byte; a 256-bit value with its top bit set gives 33
		// bytes, and keeping the last 32 drops that byte.
		if (tmp.length > 32) {
			System.arraycopy(tmp, tmp.length - 32, val, 0, 32);
		} else {
			System.arraycopy(tmp, 0, val, 32 - tmp.length, tmp.length);
		}
		return val;
	}

	/**
	 * 将大端字节按无符号数转为正整数
	 */
	public static BigInteger toPositiveInteger(byte[] bytes) {
		return new BigInteger(1, bytes);
	}
}
