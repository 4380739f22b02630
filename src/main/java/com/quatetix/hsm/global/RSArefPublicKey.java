/*
 * Holds an RSA public key in the device structure bits, m, e, with m and e each len bytes wide.
 * parse and getRefFormatBytes use the same layout, and the getters return the stored arrays.
 */
package com.quatetix.hsm.global;

import com.quatetix.util.ConvertUtil;

/**
 *  RSArefPublicKey类，RSA公钥结构（2048位及以下）：bits, m[256], e[256]
 *
 */
public class RSArefPublicKey implements IRSAPublicKey {
	private int len;// 大数字段长度
	private int bits;
	private byte[] m;
	private byte[] e;

	public RSArefPublicKey() {
		this(256);
	}

	protected RSArefPublicKey(int len) {
		this.len = len;
		this.m = new byte[len];
		this.e = new byte[len];
	}

	public int getBits() {
		return bits;
	}

	public byte[] getN() {
		return m;
	}

	public byte[] getE() {
		return e;
	}

	public int getSize() {
		// With the default width of 256 this is 516 bytes; ExRSArefPublicKey's 512 gives 1028.
		return 4 + 2 * len;
	}

	public void parse(byte[] bytes) {
		bits = ConvertUtil.ByteToInt(bytes);
		System.arraycopy(bytes, 4, m, 0, len);
		System.arraycopy(bytes, 4 + len, e, 0, len);
	}

	public byte[] getRefFormatBytes() {
		byte[] bytes = new byte[getSize()];
		ConvertUtil.IntToByte(bits, bytes, 0);
		System.arraycopy(m, 0, bytes, 4, len);
		System.arraycopy(e, 0, bytes, 4 + len, len);
		return bytes;
	}
}
