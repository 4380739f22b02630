/*
 * Sits between a signature API and SM2SignEngine. sign fits the hash to 32 bytes, has the engine
 * sign it and DER-encodes the 64-byte r || s the engine returns. verify decodes such DER back to r
 * || s for engine.veryfiy. init must be called first, because it is what hands the key and the
 * direction to the engine.
 */
package com.quatetix.crypto.encodings;

import com.quatetix.crypto.engines.SM2SignEngine;
import com.quatetix.util.BigIntegerUitl;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.CipherParameters;

import java.io.IOException;

/**
 * SM2 signature encoding (GM/T 0009): SEQUENCE { INTEGER r, INTEGER s }.
 * The device signs exactly 32 bytes, so a shorter digest is left-padded with zeros and a longer
 * one is cut to its leftmost 32 bytes, the same way for signing and verifying.
 */
public class SM2SignatureEncoding
{
    private static final int HASH_LENGTH = 32;

    private SM2SignEngine engine;

    public SM2SignatureEncoding(
        SM2SignEngine engine)
    {
        this.engine = engine;
    }

    public void init(
        boolean          forSigning,
        CipherParameters param)
    {
        engine.init(forSigning, param);
    }

    public byte[] sign(
        byte[] in,
        int    inOff,
        int    inLen)
    {
        byte[] e = toDeviceHash(in, inOff, inLen);
        // The engine result is read as r in bytes 0 to 31 and s in bytes 32 to 63, so it must be
        // at least 64 bytes long.
        byte[] rs = engine.sign(e, 0, e.length);

        byte[] r = new byte[HASH_LENGTH];
        byte[] s = new byte[HASH_LENGTH];
        System.arraycopy(rs, 0, r, 0, HASH_LENGTH);
        System.arraycopy(rs, HASH_LENGTH, s, 0, HASH_LENGTH);

        ASN1EncodableVector v = new ASN1EncodableVector();
        // r and s are read as unsigned, so a value with its top bit set stays positive in the DER.
        v.add(new DERInteger(BigIntegerUitl.toPositiveInteger(r)));
        v.add(new DERInteger(BigIntegerUitl.toPositiveInteger(s)));
        return new DERSequence(v).getDEREncoded();
    }

    public boolean verify(
        byte[] sig,
        int    sigOff,
        int    sigLen,
        byte[] hash,
        int    hashOff,
        int    hashLen)
        throws IOException
    {
        byte[] der = new byte[sigLen];
        System.arraycopy(sig, sigOff, der, 0, sigLen);
        // The signature is copied out of its buffer first because the DER parser reads a whole
        // array.
        ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Object.fromByteArray(der));

        byte[] rs = new byte[HASH_LENGTH * 2];
        // Each value is written back as 32 bytes, which rebuilds the r || s layout that sign read
        // from the engine.
        byte[] r = BigIntegerUitl.asUnsigned32ByteArray(DERInteger.getInstance(seq.getObjectAt(0)).getPositiveValue());
        byte[] s = BigIntegerUitl.asUnsigned32ByteArray(DERInteger.getInstance(seq.getObjectAt(1)).getPositiveValue());
        System.arraycopy(r, 0, rs, 0, HASH_LENGTH);
        System.arraycopy(s, 0, rs, HASH_LENGTH, HASH_LENGTH);

        byte[] e = toDeviceHash(hash, hashOff, hashLen);
        return engine.veryfiy(e, 0, e.length, rs, 0, rs.length);
    }

    private static byte[] toDeviceHash(
        byte[] in,
        int    inOff,
        int    inLen)
    {
        // Example: a 20-byte hash lands in bytes 12 to 31 after 12 zeros, a 48-byte hash keeps its
        // first 32 bytes, and an empty one gives 32 zeros.
        byte[] e = new byte[HASH_LENGTH];
        if (inLen >= HASH_LENGTH)
        {
            System.arraycopy(in, inOff, e, 0, HASH_LENGTH);
        }
        else
        {
            System.arraycopy(in, inOff, e, HASH_LENGTH - inLen, inLen);
        }
        return e;
    }
}
