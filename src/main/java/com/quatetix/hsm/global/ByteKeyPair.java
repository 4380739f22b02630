/*
 * Holds the raw public and private key bytes as two arrays, by reference and unparsed.
 */
package com.quatetix.hsm.global;

/**
 *  ByteKeyPair类，密码机返回的公钥和私钥结构的原始字节
 *
 */
public class ByteKeyPair {
	private byte[] publicKey;
	private byte[] privateKey;

	public ByteKeyPair(byte[] publicKey, byte[] privateKey) {
		this.publicKey = publicKey;
		this.privateKey = privateKey;
	}

	public byte[] getPublicKey() {
		return publicKey;
	}

	public byte[] getPrivateKey() {
		return privateKey;
	}
}
