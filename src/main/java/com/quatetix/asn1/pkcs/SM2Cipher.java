/*
 * Holds an SM2 ciphertext as the point coordinates x and y, the hash and the encrypted bytes, and
 * converts it to and from the DER SEQUENCE in the class comment. One constructor takes the four
 * parts as given and the other parses DER. toByteSequence writes them back in the same order, so
 * parsing its output gives the same values again. SM2StructureUtil moves these values to and from
 * the device's SM2refCipher.
 */
package com.quatetix.asn1.pkcs;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

import java.io.IOException;
import java.math.BigInteger;

/**
 * SM2 ciphertext (GM/T 0009):
 * SEQUENCE { INTEGER x, INTEGER y, OCTET STRING hash, OCTET STRING cipherText }.
 */
public class SM2Cipher
{
    private BigInteger x;
    private BigInteger y;
    /**
     * The two byte arrays are stored and returned by reference, so a change made through getHash
     * or getCipherText alters this object.
     */
    private byte[]     hash;
    private byte[]     cipherText;

    public SM2Cipher(
        BigInteger x,
        BigInteger y,
        byte[]     hash,
        byte[]     cipherText)
    {
        this.x = x;
        this.y = y;
        this.hash = hash;
        this.cipherText = cipherText;
    }

    public SM2Cipher(
        byte[] der)
    {
        ASN1Sequence seq;
        try
        {
            seq = ASN1Sequence.getInstance(ASN1Object.fromByteArray(der));
        }
        catch (IOException e)
        {
            // Only a failure to read the bytes as ASN.1 becomes IllegalArgumentException; a
            // sequence with wrong or too few elements fails in the element reads below instead.
            throw new IllegalArgumentException("invalid SM2Cipher encoding");
        }
        // getPositiveValue reads the integer bytes as unsigned, so a coordinate whose top bit is
        // set does not come out negative.
        this.x = DERInteger.getInstance(seq.getObjectAt(0)).getPositiveValue();
        this.y = DERInteger.getInstance(seq.getObjectAt(1)).getPositiveValue();
        this.hash = ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets();
        this.cipherText = ASN1OctetString.getInstance(seq.getObjectAt(3)).getOctets();
    }

    public BigInteger getX()
    {
        return x;
    }

    public BigInteger getY()
    {
        return y;
    }

    public byte[] getHash()
    {
        return hash;
    }

    public byte[] getCipherText()
    {
        return cipherText;
    }

    public byte[] toByteSequence()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        // DER gives a positive integer with its top bit set a leading zero byte, which the
        // unsigned read in the parsing constructor drops again.
        v.add(new DERInteger(x));
        v.add(new DERInteger(y));
        v.add(new DEROctetString(hash));
        v.add(new DEROctetString(cipherText));
        return new DERSequence(v).getDEREncoded();
    }
}
