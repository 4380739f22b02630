/*
 * Renders bytes as lowercase two-digit hex; masking with 0xff makes a negative byte print as ff
 * rather than with a sign.
 */
package com.quatetix.util;

public class PrintUtil {

	public static String toHexString(byte[] bytes) {
		if (bytes == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
