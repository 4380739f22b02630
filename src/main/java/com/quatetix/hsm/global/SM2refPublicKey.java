/*
 * Holds an SM2 public point in the device layout: a 4-byte bit count, then 32-byte x and y, 68
 * bytes in all. parse reads and getRefFormatBytes writes them at the same offsets.
 */
package com.quatetix.hsm.global;

import com.quatetix.util.ConvertUtil;
import com.quatetix.util.PrintUtil;

/**
 *  SM2refPublicKey类，SM2公钥结构：bits, x[32], y[32]
 *
 */
public class SM2refPublicKey {
	private int bits;
	private byte[] x = new byte[GlobalData.ECCref_MAX_LEN];
	private byte[] y = new byte[GlobalData.ECCref_MAX_LEN];

	public SM2refPublicKey() {
	}

	/**
	 * @param x 32字节，右对齐
	 * @param y 32字节，右对齐
	 */
	public SM2refPublicKey(byte[] x, byte[] y) {
		// x and y are stored by reference and must be 32 bytes each, because getRefFormatBytes
		// copies exactly that many.
		this.bits = 256;
		this.x = x;
		this.y = y;
	}

	public static int getSize() {
		return 4 + GlobalData.ECCref_MAX_LEN * 2;
	}

	/**
	 * The default constructor leaves bits at 0; parse fills all three fields and needs at least 68
	 * bytes.
	 */
	public void parse(byte[] bytes) {
		bits = ConvertUtil.ByteToInt(bytes);
		System.arraycopy(bytes, 4, x, 0, GlobalData.ECCref_MAX_LEN);
		System.arraycopy(bytes, 4 + GlobalData.ECCref_MAX_LEN, y, 0, GlobalData.ECCref_MAX_LEN);
	}

	public byte[] getRefFormatBytes() {
		byte[] bytes = new byte[getSize()];
		ConvertUtil.IntToByte(bits, bytes, 0);
		System.arraycopy(x, 0, bytes, 4, GlobalData.ECCref_MAX_LEN);
		System.arraycopy(y, 0, bytes, 4 + GlobalData.ECCref_MAX_LEN, GlobalData.ECCref_MAX_LEN);
		return bytes;
	}

	public int getBits() {
		return bits;
	}

	public byte[] getX() {
		return x;
	}

	public byte[] getY() {
		return y;
	}

	@Override
	public String toString() {
		return "SM2refPublicKey" + "\n" + "bits: " + bits + "\n" + "x: \n" + PrintUtil.toHexString(x)
				+ "\n" + "y: \n" + PrintUtil.toHexString(y);
	}
}
