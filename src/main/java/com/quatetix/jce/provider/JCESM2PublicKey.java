/*
 * Holds an SM2 public key as an ECPoint w with a key index, where 0 marks a key outside the
 * hardware device. The package constructor takes the index and coordinates from
 * SM2PublicKeyParameters, the spec constructor gets the index from KeyIndexWrap.eccUnwrap applied
 * to the spec's parameters, and the SubjectPublicKeyInfo constructor parses only the point and
 * leaves the index at 0. getEncoded emits the point under the ecPublicKey and sm2 identifiers
 * without the index, while equals, hashCode and toString use both point and index.
 */
package com.quatetix.jce.provider;

import com.quatetix.asn1.pkcs.PKCSObjectIdentifiers;
import com.quatetix.asn1.pkcs.SM2PublicKeyStructure;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.quatetix.crypto.params.SM2PublicKeyParameters;

import java.io.IOException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

/** 硬件加密机外部SM2公钥 */
public class JCESM2PublicKey implements ECPublicKey
{

    /**
     * 获取硬件加密机内部公钥的索引号。
     * @return 公钥的索引号，[1-50]。0表示外部SM2公钥。
     */
    public int getKeyIndex()
    {
        return this.keyIndex;
    }

    private int keyIndex;
    private ECPoint w;
    static final long serialVersionUID = -8145849727580266753L;

    JCESM2PublicKey(SM2PublicKeyParameters key)
    {
        this.keyIndex = key.getKeyIndex();
        // Builds the point from the two coordinates held in the parameters.
        this.w = new ECPoint(key.getX(), key.getY());
    }

    public JCESM2PublicKey(ECPublicKeySpec spec)
    {
        this.w = spec.getW();
        // The spec's parameters serve only to carry the index; they are not stored, and getParams
        // returns null.
        this.keyIndex = KeyIndexWrap.eccUnwrap(spec.getParams());
    }

    public JCESM2PublicKey(SubjectPublicKeyInfo info)
    {
        try
        {

            // keyIndex is never assigned on this path, so it keeps its default of 0.
            byte[] octet = info.getPublicKeyData().getBytes();
            // The test uses OR, so input passes when it starts with 0x04 or is 65 bytes long; for
            // example a 33-byte value starting with 0x04 is handed to SM2PublicKeyStructure. An
            // empty array fails at octet[0] with ArrayIndexOutOfBoundsException, which the
            // IOException catch does not intercept.
            if (octet[0] == 0x04 || octet.length == 65)
            {
                SM2PublicKeyStructure pubKey =
                    new SM2PublicKeyStructure(octet);
                this.w = pubKey.getQ();
            }
            else
            {
                // The empty IOException only routes control to the catch below, which reports
                // every parse failure as IllegalArgumentException.
                throw new IOException("");
            }
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException(
                "invalid info structure in SM2 public key");
        }
    }

    public String getAlgorithm()
    {
        return "SM2";
    }

    public String getFormat()
    {
        return "SW Format";
    }

    public byte[] getEncoded()
    {
        // The index is not written, so decoding the result with the SubjectPublicKeyInfo
        // constructor yields index 0; a key with index 5 then no longer equals its decoded copy.
        SubjectPublicKeyInfo info =
            new SubjectPublicKeyInfo(new AlgorithmIdentifier(
                PKCSObjectIdentifiers.ecPublicKey,
                PKCSObjectIdentifiers.sm2), new SM2PublicKeyStructure(this.w)
                .getPublicKey());
        return info.getDEREncoded();
    }

    public int hashCode()
    {
        return getW().hashCode() ^ getKeyIndex();
    }

    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }

        if (!(o instanceof JCESM2PublicKey))
        {
            return false;
        }
        JCESM2PublicKey key = (JCESM2PublicKey) o;
        // Coordinates are compared one by one along with the index, so the same point under
        // indexes 0 and 5 is unequal, in line with hashCode mixing the index in.
        if (key.getW().getAffineX().equals(this.w.getAffineX())
            && key.getW().getAffineY().equals(this.w.getAffineY())
            && getKeyIndex() == key.getKeyIndex())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public String toString()
    {
        String str = "";
        // An external key prints both coordinates in hexadecimal; a device key prints only its
        // index.
        if (keyIndex == 0)
        {
            StringBuffer buf = new StringBuffer();
            String nl = System.getProperty("line.separator");
            buf.append("SM2 Public Key").append(nl);
            buf.append("      AffineX: ").append(
                this.w.getAffineX().toString(16)).append(nl);
            buf.append("      AffineY: ").append(
                this.w.getAffineY().toString(16)).append(nl);
            str = buf.toString();
        }
        else
        {
            str = "内部SM2公钥[ " + this.keyIndex + " ]";
        }
        return str;
    }

    public java.security.spec.ECPoint getW()
    {
        return this.w;
    }

    public ECParameterSpec getParams()
    {
        return null;
    }

}
