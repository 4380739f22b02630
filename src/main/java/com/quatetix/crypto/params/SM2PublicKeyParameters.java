/*
 * Public SM2 key parameters: the point coordinates x and y, with the key index and bit size kept
 * by SwSM2KeyParams; SM3Digest.addId reads x and y into Z.
 */
package com.quatetix.crypto.params;

import java.math.BigInteger;

public class SM2PublicKeyParameters
    extends SwSM2KeyParams
{
    private BigInteger x;
    private BigInteger y;

    public SM2PublicKeyParameters(
        int        keyIndex,
        int        bits,
        BigInteger x,
        BigInteger y)
    {
        super(false, keyIndex, bits);
        this.x = x;
        this.y = y;
    }

    public BigInteger getX()
    {
        return x;
    }

    public BigInteger getY()
    {
        return y;
    }
}
