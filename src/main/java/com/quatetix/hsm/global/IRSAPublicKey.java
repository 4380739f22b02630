/*
 * Lets code read, parse and serialize either RSA public key size through one type.
 */
package com.quatetix.hsm.global;

/**
 *  IRSAPublicKey接口，RSA公钥结构：bits, m, e，大数右对齐
 *
 */
public interface IRSAPublicKey {
	int getBits();

	byte[] getN();

	byte[] getE();

	// 结构字节长度
	int getSize();

	void parse(byte[] bytes);

	byte[] getRefFormatBytes();
}
