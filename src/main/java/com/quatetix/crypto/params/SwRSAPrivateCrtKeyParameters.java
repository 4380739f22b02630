/*
 * Extends Bouncy Castle's CRT private key with a device key index, so one object carries both the
 * CRT values and the index the device knows the key by.
 */
package com.quatetix.crypto.params;

import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

import java.math.BigInteger;

/**
 * RSA CRT private key parameters with the device key index, 0 for an external key.
 */
public class SwRSAPrivateCrtKeyParameters
    extends RSAPrivateCrtKeyParameters
{
    private int keyIndex;

    public SwRSAPrivateCrtKeyParameters(
        int        keyIndex,
        BigInteger modulus,
        BigInteger publicExponent,
        BigInteger privateExponent,
        BigInteger p,
        BigInteger q,
        BigInteger dP,
        BigInteger dQ,
        BigInteger qInv)
    {
        super(modulus, publicExponent, privateExponent, p, q, dP, dQ, qInv);
        // All CRT values go to the superclass; only the index is kept here.
        this.keyIndex = keyIndex;
    }

    public int getKeyIndex()
    {
        return keyIndex;
    }
}
