package com.quatetix.crypto.params;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;

/**
 * SM2 key parameters: a keyIndex of 0 is an external key whose values are sent to the device,
 * any other value names a key stored in the device.
 */
public class SwSM2KeyParams
    extends AsymmetricKeyParameter
{
    private int keyIndex;
    private int bits;

    public SwSM2KeyParams(
        boolean isPrivate,
        int     keyIndex,
        int     bits)
    {
        super(isPrivate);
        this.keyIndex = keyIndex;
        this.bits = bits;
    }

    public int getKeyIndex()
    {
        return keyIndex;
    }

    public int getBits()
    {
        return bits;
    }
}
