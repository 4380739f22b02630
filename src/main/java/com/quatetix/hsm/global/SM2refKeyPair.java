/*
 * Pairs an SM2 public and private key structure and holds both by reference; the getters return
 * the same objects.
 */
package com.quatetix.hsm.global;

/**
 *  SM2refKeyPair类，SM2密钥对
 *
 */
public class SM2refKeyPair {
	private SM2refPublicKey publicKey;
	private SM2refPrivateKey privateKey;

	public SM2refKeyPair(SM2refPublicKey publicKey, SM2refPrivateKey privateKey) {
		this.publicKey = publicKey;
		this.privateKey = privateKey;
	}

	public SM2refPublicKey getPublicKey() {
		return publicKey;
	}

	public SM2refPrivateKey getPrivateKey() {
		return privateKey;
	}
}
