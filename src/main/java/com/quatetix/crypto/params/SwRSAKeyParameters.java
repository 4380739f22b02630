package com.quatetix.crypto.params;

import org.bouncycastle.crypto.params.RSAKeyParameters;

import java.math.BigInteger;

/**
 * RSA key parameters with the device key index, 0 for an external key.
 */
public class SwRSAKeyParameters
    extends RSAKeyParameters
{
    private int keyIndex;

    public SwRSAKeyParameters(
        int        keyIndex,
        boolean    isPrivate,
        BigInteger modulus,
        BigInteger exponent)
    {
        super(isPrivate, modulus, exponent);
        this.keyIndex = keyIndex;
    }

    public int getKeyIndex()
    {
        return keyIndex;
    }
}
