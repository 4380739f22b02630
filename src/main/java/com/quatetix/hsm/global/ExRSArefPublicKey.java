/*
 * An RSArefPublicKey whose m and e are 512 bytes each, 1028 bytes in all.
 */
package com.quatetix.hsm.global;

/**
 *  ExRSArefPublicKey类，RSA公钥结构（2048位以上）：bits, m[512], e[512]
 *
 */
public class ExRSArefPublicKey extends RSArefPublicKey {
	public ExRSArefPublicKey() {
		super(GlobalData.ExRSAref_MAX_LEN);
	}
}
