/*
 * Holds an SM2 private scalar in the device layout: a 4-byte bit count and 32 bytes of D, 36 bytes
 * in all.
 */
package com.quatetix.hsm.global;

import com.quatetix.util.ConvertUtil;

/**
 *  SM2refPrivateKey类，SM2私钥结构：bits, D[32]
 *
 */
public class SM2refPrivateKey {
	private int bits;
	private byte[] d = new byte[GlobalData.ECCref_MAX_LEN];

	public SM2refPrivateKey() {
	}

	/**
	 * @param d 32字节，右对齐
	 */
	public SM2refPrivateKey(byte[] d) {
		// d is stored by reference; the default constructor leaves bits at 0 until parse sets it.
		this.bits = 256;
		this.d = d;
	}

	public static int getSize() {
		return 4 + GlobalData.ECCref_MAX_LEN;
	}

	public void parse(byte[] bytes) {
		bits = ConvertUtil.ByteToInt(bytes);
		System.arraycopy(bytes, 4, d, 0, GlobalData.ECCref_MAX_LEN);
	}

	public byte[] getRefFormatBytes() {
		byte[] bytes = new byte[getSize()];
		ConvertUtil.IntToByte(bits, bytes, 0);
		System.arraycopy(d, 0, bytes, 4, GlobalData.ECCref_MAX_LEN);
		return bytes;
	}

	public int getBits() {
		return bits;
	}

	public byte[] getD() {
		return d;
	}
}
