/*
 * Pairs an RSA private and public key structure of either size and holds both by reference, so
 * changes made through the getters show in the pair.
 */
package com.quatetix.hsm.global;

/**
 *  RSAKeyPair类，RSA密钥对
 *
 */
public class RSAKeyPair {
	private IRSAPrivateKey privateKey;
	private IRSAPublicKey publicKey;

	public RSAKeyPair(IRSAPrivateKey privateKey, IRSAPublicKey publicKey) {
		this.privateKey = privateKey;
		this.publicKey = publicKey;
	}

	public IRSAPrivateKey getPrivateKey() {
		return privateKey;
	}

	public IRSAPublicKey getPublicKey() {
		return publicKey;
	}
}
