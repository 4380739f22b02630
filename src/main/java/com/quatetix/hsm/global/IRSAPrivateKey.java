package com.quatetix.hsm.global;

/**
 *  IRSAPrivateKey接口，RSA私钥结构：bits, m, e, d, prime[2], pexp[2], coef，大数右对齐
 *
 */
public interface IRSAPrivateKey {
	int getBits();

	byte[] getN();

	byte[] getE();

	byte[] getD();

	// 素数p
	byte[] getP1();

	// 素数q
	byte[] getP2();

	// d mod (p-1)
	byte[] getQ1();

	// d mod (q-1)
	byte[] getQ2();

	byte[] getCoef();

	// 结构字节长度
	int getSize();

	void parse(byte[] bytes);

	byte[] getRefFormatBytes();
}
