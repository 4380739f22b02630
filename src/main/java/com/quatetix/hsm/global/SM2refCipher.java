/*
 * Holds SM2 ciphertext in the device's fixed layout and converts it with parse and toBytes, which
 * use the same offsets; getC trims the C buffer to its L bytes.
 */
package com.quatetix.hsm.global;

import com.quatetix.util.ConvertUtil;
import com.quatetix.util.PrintUtil;

/**
 *  SM2refCipher类，SM2密文结构：x[32], y[32], M[32]（SM3校验值）, L（明文长度）, C[136]
 *
 */
public class SM2refCipher {
	private static final int LEN = GlobalData.ECCref_MAX_LEN;
	private byte[] x = new byte[LEN];
	private byte[] y = new byte[LEN];
	private byte[] m = new byte[LEN];
	private int l;
	private byte[] c = new byte[GlobalData.ECCref_MAX_CIPHER_LEN];

	public SM2refCipher() {
	}

	/**
	 * @param x 32字节，右对齐
	 * @param y 32字节，右对齐
	 * @param m 32字节校验值
	 * @param c 密文，长度不超过136字节
	 */
	public SM2refCipher(byte[] x, byte[] y, byte[] m, byte[] c) {
		// x, y and m are stored by reference with no length check. c is copied into the 136-byte
		// buffer and its length becomes L; more than 136 bytes makes arraycopy throw.
		this.x = x;
		this.y = y;
		this.m = m;
		this.l = c.length;
		System.arraycopy(c, 0, this.c, 0, c.length);
	}

	public static int getSize() {
		// 32 × 3 + 4 + 136 = 236 bytes.
		return LEN * 3 + 4 + GlobalData.ECCref_MAX_CIPHER_LEN;
	}

	public void parse(byte[] bytes) {
		System.arraycopy(bytes, 0, x, 0, LEN);
		System.arraycopy(bytes, LEN, y, 0, LEN);
		System.arraycopy(bytes, LEN * 2, m, 0, LEN);
		byte[] tmp = new byte[4];
		System.arraycopy(bytes, LEN * 3, tmp, 0, 4);
		// L is taken from the bytes as given; getC uses it as the number of valid bytes in C.
		l = ConvertUtil.ByteToInt(tmp);
		System.arraycopy(bytes, LEN * 3 + 4, c, 0, GlobalData.ECCref_MAX_CIPHER_LEN);
	}

	public byte[] toBytes() {
		byte[] bytes = new byte[getSize()];
		System.arraycopy(x, 0, bytes, 0, LEN);
		System.arraycopy(y, 0, bytes, LEN, LEN);
		System.arraycopy(m, 0, bytes, LEN * 2, LEN);
		ConvertUtil.IntToByte(l, bytes, LEN * 3);
		// The whole 136-byte buffer is written, including any bytes past L.
		System.arraycopy(c, 0, bytes, LEN * 3 + 4, GlobalData.ECCref_MAX_CIPHER_LEN);
		return bytes;
	}

	public byte[] getX() {
		return x;
	}

	public byte[] getY() {
		return y;
	}

	public byte[] getM() {
		return m;
	}

	/**
	 * @return 密文的前L个字节
	 */
	public byte[] getC() {
		byte[] tmp = new byte[l];
		System.arraycopy(c, 0, tmp, 0, l);
		return tmp;
	}

	@Override
	public String toString() {
		return "SM2refCipher" + "\n" + "x: \n" + PrintUtil.toHexString(x) + "\n" + "y: \n"
				+ PrintUtil.toHexString(y) + "\n" + "M: \n" + PrintUtil.toHexString(m) + "\n"
				+ "L: " + l + "\n" + "C: \n" + PrintUtil.toHexString(getC());
	}
}
