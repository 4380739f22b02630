package com.quatetix.hsm.global;

/**
 *  ExRSArefPrivateKey类，RSA私钥结构（2048位以上）：
 *  bits, m[512], e[512], d[512], prime[2][256], pexp[2][256], coef[256]
 *
 */
public class ExRSArefPrivateKey extends RSArefPrivateKey {
	public ExRSArefPrivateKey() {
		super(GlobalData.ExRSAref_MAX_LEN);
	}
}
