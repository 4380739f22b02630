/*
 * Wraps an SM2 private scalar in the two-element sequence from the class comment, either built
 * from a BigInteger or taken from an already parsed sequence, and reads the scalar back out of the
 * octet string.
 */
package com.quatetix.asn1.pkcs;

import com.quatetix.util.BigIntegerUitl;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

import java.math.BigInteger;

/**
 * SM2 private key: SEQUENCE { INTEGER 1, OCTET STRING key (32 bytes) }.
 */
public class SM2PrivateKeyStructure
    extends ASN1Encodable
{
    private ASN1Sequence seq;

    public SM2PrivateKeyStructure(
        BigInteger key)
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        // The version integer is written but never read back; getKey looks only at element 1.
        v.add(new DERInteger(1));
        v.add(new DEROctetString(BigIntegerUitl.asUnsigned32ByteArray(key)));
        this.seq = new DERSequence(v);
    }

    public SM2PrivateKeyStructure(
        ASN1Sequence seq)
    {
        // The sequence is kept as given, with no check of its shape; getKey casts element 1 and
        // fails if it is not an octet string.
        this.seq = seq;
    }

    public BigInteger getKey()
    {
        ASN1OctetString octs = (ASN1OctetString)seq.getObjectAt(1);
        return BigIntegerUitl.toPositiveInteger(octs.getOctets());
    }

    public DERObject toASN1Object()
    {
        return seq;
    }
}
