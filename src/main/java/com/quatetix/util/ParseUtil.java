/*
 * Splits a reply header into three ints. ConvertUtil.ByteToInt decodes each int from the 4-byte
 * slices at offsets 0, 4 and 8.
 */
package com.quatetix.util;

public class ParseUtil {

	/**
	 * 解析12字节应答头
	 * @return [0] 总长度（含12字节头）, [1] 任务序列号, [2] 返回码
	 */
	public static int[] parseResponseHeader(byte[] header) {
		int[] res = new int[3];
		// The scratch buffer is reused because each value is decoded before the next copy
		// overwrites it.
		byte[] temp = new byte[4];
		for (int i = 0; i < 3; i++) {
			System.arraycopy(header, i * 4, temp, 0, 4);
			res[i] = ConvertUtil.ByteToInt(temp);
		}
		return res;
	}
}
