/*
 * Holds an SM2 signature as two byte arrays, r and s, and converts it to and from BigInteger
 * values and a flat buffer. The buffer is r followed by s, and each half is ECCref_MAX_LEN bytes.
 * The BigInteger constructor pads each value on the left to that width. parse splits a buffer into
 * the two halves, and toBytes joins them in the same order, so getSize gives the buffer length
 * both use.
 */
package com.quatetix.hsm.global;

import com.quatetix.util.PrintUtil;

import java.math.BigInteger;
import java.util.Arrays;

/**
 *  SM2refSignature类，包含SM2算法的签名结构信息
 *
 */
public class SM2refSignature {
	private byte[] r;
	private byte[] s;

	public SM2refSignature() {
	}

	/**
	 * @param r 该参数必须满足SM2 ECC Secp256r1的要求。即长度小于32byte，若较小，右对齐。
	 * @param s 该参数必须满足SM2 ECC Secp256r1的要求。即长度小于32byte，若较小，右对齐。
	 */
	public SM2refSignature(byte[] r, byte[] s) {
		this.r = r;
		this.s = s;
	}

	/**
	 * @param r r的值
	 * @param s s的值
	 */
	public SM2refSignature(BigInteger r, BigInteger s) {
		/**
		 * 对于有符号数，最高位为符号位，正数为0，负数为1.
		 * 在byte[]数组中，如果最高位为1，则得到的BigInteger为负数
		 * 因此对r，s的值转换时，其byte[]数组的最高位必须为0，即
		 * 正数，为了保证这一点，需要对转成byte[]的r，s的值进行处理
		 * 
		 * 为了适配不满足长度的r，s，采取如下的处理方式，
		 * 例如：补齐左端，如果源是正数，则补0，负数则补充1
		 * 
		 */
		byte[] tmp = null;
		// 对r左端进行补齐，按符号位补齐
		tmp = r.toByteArray();

		// toByteArray gives the shortest two's-complement form, so 255 becomes {0x00, 0xFF}. A
		// shorter result is padded on the left to ECCref_MAX_LEN: with 0 when signum is 1, and
		// with -1 (0xFF) otherwise. A longer result is kept as it is.
		if (tmp.length < GlobalData.ECCref_MAX_LEN) {
			int n = 0;
			if (r.signum() == 1)
				n = 0;
			else
				n = -1;
			this.r = new byte[GlobalData.ECCref_MAX_LEN];
			Arrays.fill(this.r, (byte) n);
			System.arraycopy(tmp, 0, this.r, this.r.length - tmp.length,
					tmp.length);
		} else {
			this.r = tmp;
		}
		// 对s左端进行补齐，按符号位补齐
		tmp = s.toByteArray();

		if (tmp.length < GlobalData.ECCref_MAX_LEN) {
			int n = 0;
			if (s.signum() == 1)
				n = 0;
			else
				n = -1;
			this.s = new byte[GlobalData.ECCref_MAX_LEN];
			Arrays.fill(this.s, (byte) n);

			System.arraycopy(tmp, 0, this.s, this.s.length - tmp.length,
					tmp.length);
		} else {
			this.s = tmp;
		}
	}

	public byte[] getR() {
		return this.r;
	}

	public byte[] getS() {
		return this.s;
	}

	/**
	 * @return 将byte[]转成BigInteger的r
	 */
	public BigInteger getBigIntegerR() {
		// The bytes are read as signed big-endian two's complement, so an array whose first byte
		// has its high bit set gives a negative value.
		return new BigInteger(this.r);
	}

	/**
	 * @return 将byte[]转成BigInteger的s
	 */
	public BigInteger getBigIntegerS() {
		return new BigInteger(this.s);
	}

	/**
	 * 获取签名r和s的16进制String表示形式
	 */
	@Override
	public String toString() {
		return "ECCSignature" + "\n" + "r: \n" + PrintUtil.toHexString(this.r)
				+ "\n" + "s: \n" + PrintUtil.toHexString(this.s);
	}

	/**
	 * 解析内存块数据，填充r和s
	 * 
	 * @param signature byte[]
	 */
	public void parse(byte[] signature) {
		byte[] temp = new byte[GlobalData.ECCref_MAX_LEN];
		// signature must hold at least 2 * ECCref_MAX_LEN bytes, or arraycopy throws.
		System.arraycopy(signature, 0, temp, 0, GlobalData.ECCref_MAX_LEN);
		this.r = temp;

		temp = new byte[GlobalData.ECCref_MAX_LEN];
		System.arraycopy(signature, GlobalData.ECCref_MAX_LEN, temp, 0,
				GlobalData.ECCref_MAX_LEN);
		this.s = temp;
	}
	
	public static int getSize(){
		return GlobalData.ECCref_MAX_LEN*2;
	}
	
	public byte[] toBytes() {
		byte[] temp = new byte[GlobalData.ECCref_MAX_LEN*2];
		// Copies only the first ECCref_MAX_LEN bytes of r and of s, and throws if either array is
		// shorter.
		System.arraycopy(this.r, 0, temp, 0, GlobalData.ECCref_MAX_LEN);
		System.arraycopy(this.s, 0, temp, GlobalData.ECCref_MAX_LEN,
				GlobalData.ECCref_MAX_LEN);
		return temp;
	}

}
