/*
 * Holds an RSA private key in the device's fixed-width structure: a bit count followed by eight
 * big-number fields, read and written in the same order by parse and getRefFormatBytes. The
 * getters return the stored arrays, so filling those arrays is how key bytes are set before
 * serializing.
 */
package com.quatetix.hsm.global;

import com.quatetix.util.ConvertUtil;

/**
 *  RSArefPrivateKey类，RSA私钥结构（2048位及以下）：
 *  bits, m[256], e[256], d[256], prime[2][128], pexp[2][128], coef[128]
 *
 */
public class RSArefPrivateKey implements IRSAPrivateKey {
	private int bits;
	// m, e, d, prime[0], prime[1], pexp[0], pexp[1], coef
	private byte[][] fields = new byte[8][];

	public RSArefPrivateKey() {
		this(256);
	}

	protected RSArefPrivateKey(int len) {
		for (int i = 0; i < fields.length; i++) {
			// The first three fields get the full width and the five prime-sized ones get half:
			// 256 and 128 here, 512 and 256 for ExRSArefPrivateKey.
			fields[i] = new byte[i < 3 ? len : len / 2];
		}
	}

	public int getBits() {
		return bits;
	}

	public byte[] getN() {
		return fields[0];
	}

	public byte[] getE() {
		return fields[1];
	}

	public byte[] getD() {
		return fields[2];
	}

	public byte[] getP1() {
		return fields[3];
	}

	public byte[] getP2() {
		return fields[4];
	}

	public byte[] getQ1() {
		return fields[5];
	}

	public byte[] getQ2() {
		return fields[6];
	}

	public byte[] getCoef() {
		return fields[7];
	}

	public int getSize() {
		// 4 bytes for bits plus all the fields: 4 + 3 × 256 + 5 × 128 = 1412 here, and 2820 for
		// the 512-byte form.
		int size = 4;
		for (byte[] field : fields) {
			size += field.length;
		}
		return size;
	}

	public void parse(byte[] bytes) {
		// The input must be at least getSize() bytes long, or arraycopy throws.
		bits = ConvertUtil.ByteToInt(bytes);
		int pos = 4;
		for (byte[] field : fields) {
			System.arraycopy(bytes, pos, field, 0, field.length);
			pos += field.length;
		}
	}

	public byte[] getRefFormatBytes() {
		byte[] bytes = new byte[getSize()];
		ConvertUtil.IntToByte(bits, bytes, 0);
		int pos = 4;
		for (byte[] field : fields) {
			System.arraycopy(field, 0, bytes, pos, field.length);
			pos += field.length;
		}
		return bytes;
	}
}
