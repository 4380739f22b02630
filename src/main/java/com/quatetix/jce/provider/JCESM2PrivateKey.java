/*
 * Holds an SM2 private key as a scalar s together with a key index, where index 0 marks a key kept
 * outside the hardware device and a nonzero index names a key stored inside it. The public
 * constructors pass s through setS, which derives the index from s itself, while the package
 * constructor copies both values from SM2PrivateKeyParameters. getEncoded writes out only s, and
 * equals, hashCode and toString each use or branch on the pair of s and index.
 */
package com.quatetix.jce.provider;

import org.bouncycastle.asn1.ASN1Sequence;
import com.quatetix.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import com.quatetix.asn1.pkcs.SM2PrivateKeyStructure;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.quatetix.crypto.params.SM2PrivateKeyParameters;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;

/** 硬件加密机外部SM2私钥 */
public class JCESM2PrivateKey implements ECPrivateKey
{
    /**
     * Inclusive bound that setS compares s against; being static and not final, it is shared by
     * all instances.
     */
    private static BigInteger MAX_KEY_INDEX = new BigInteger("50");

    /**
     * 获取硬件加密机内部私钥的索引号。
     * @return 私钥的索引号，[1-50]。0表示外部SM2私钥。
     */
    public int getKeyIndex()
    {
        return this.keyIndex;
    }

    static final long serialVersionUID = -8145849727580266753L;
    private BigInteger s;
    private int keyIndex;

    private void setS(BigInteger s)
    {
        // Values 0 through 50 become the key index, and negative values are excluded. For example,
        // s = 7 gives keyIndex 7, while s above 50, or a negative s, leaves keyIndex at 0, which
        // marks an external key. s is stored in every case, and a null s throws
        // NullPointerException here.
        if (s.compareTo(MAX_KEY_INDEX) <= 0 && s.signum() >= 0)
        {
            this.keyIndex = s.intValue();
        }
        this.s = s;
    }

    /**
     * Takes the index and d exactly as given and does not go through setS, so on this path a
     * nonzero index can sit beside any d.
     */
    JCESM2PrivateKey(SM2PrivateKeyParameters key)
    {
        this.keyIndex = key.getKeyIndex();
        this.s = key.getD();
    }

    public JCESM2PrivateKey(ECPrivateKeySpec spec)
    {
        setS(spec.getS());
    }

    public JCESM2PrivateKey(SM2PrivateKeyStructure structure)
    {
        setS(structure.getKey());
    }

    public JCESM2PrivateKey(PrivateKeyInfo info)
    {
        // The private key content must be an ASN.1 sequence; anything else fails the cast with
        // ClassCastException.
        SM2PrivateKeyStructure priKey =
            new SM2PrivateKeyStructure((ASN1Sequence) info.getPrivateKey());
        setS(priKey.getKey());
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
        // Only s is encoded, under the ecPublicKey and sm2 identifiers; the index is not written,
        // so the PrivateKeyInfo constructor has to derive it again from the decoded value through
        // setS.
        PrivateKeyInfo info =
            new PrivateKeyInfo(new AlgorithmIdentifier(
                PKCSObjectIdentifiers.ecPublicKey,
                PKCSObjectIdentifiers.sm2), new SM2PrivateKeyStructure(
                this.s).getDERObject());
        return info.getDEREncoded();
    }

    public int hashCode()
    {
        // Mixes s with the index by XOR, which matches equals requiring both to agree.
        return getS().hashCode() ^ getKeyIndex();
    }

    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }

        if (!(o instanceof JCESM2PrivateKey))
        {
            return false;
        }
        JCESM2PrivateKey key = (JCESM2PrivateKey) o;
        // Equal only when both the scalar and the index match, so the same s under two different
        // indexes compares unequal.
        if (key.getS().equals(this.s) && getKeyIndex() == key.getKeyIndex())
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
        // An external key, index 0, prints s in hexadecimal; a device key prints only its index
        // and leaves s out.
        if (keyIndex == 0)
        {
            StringBuffer buf = new StringBuffer();
            String nl = System.getProperty("line.separator");
            buf.append("SM2 Private Key").append(nl);
            buf.append("             S: ").append(this.s.toString(16)).append(nl);
            str = buf.toString();
        }
        else
        {
            str = "内部SM2私钥[ " + this.keyIndex + " ]";
        }
        return str;
    }

    public java.math.BigInteger getS()
    {
        return this.s;
    }

    public ECParameterSpec getParams()
    {
        // No curve parameters are kept, so callers get null here.
        return null;
    }
}
