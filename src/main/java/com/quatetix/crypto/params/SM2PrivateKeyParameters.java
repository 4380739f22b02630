/*
 * Private SM2 key parameters: the scalar d, alongside the key index and bit size kept by
 * SwSM2KeyParams.
 */
package com.quatetix.crypto.params;

import java.math.BigInteger;

public class SM2PrivateKeyParameters
    extends SwSM2KeyParams
{
    private BigInteger d;

    public SM2PrivateKeyParameters(
        int        keyIndex,
        int        bits,
        BigInteger d)
    {
        super(true, keyIndex, bits);
        this.d = d;
    }

    public BigInteger getD()
    {
        return d;
    }
}
