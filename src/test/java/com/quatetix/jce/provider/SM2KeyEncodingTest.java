/*
 * Round-trips an SM2 public key and an SM2 private key through their DER encodings and asserts
 * that each rebuilt key equals the original. It then checks the index each key reports: the public
 * key's index is the value passed to KeyIndexWrap.eccWrap in its spec.
 */
package com.quatetix.jce.provider;

import static org.junit.Assert.assertEquals;

import com.quatetix.hsm.global.GlobalData;

import java.math.BigInteger;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.junit.Test;

public class SM2KeyEncodingTest
{
    /**
     * Parses the DER bytes as one ASN.1 object and casts it, so an encoding whose outer element is
     * not a SEQUENCE throws ClassCastException and fails the test.
     */
    private static ASN1Sequence seq(byte[] der) throws Exception
    {
        return (ASN1Sequence)ASN1Object.fromByteArray(der);
    }

    @Test
    public void keysSurviveEncodingAndIndexTravelsInSpec() throws Exception
    {
        // both coordinates and s have their top bit set
        ECPoint w = new ECPoint(GlobalData.Gx, GlobalData.Gy);
        JCESM2PublicKey pub = new JCESM2PublicKey(new ECPublicKeySpec(w, KeyIndexWrap.eccWrap(0)));
        assertEquals(pub, new JCESM2PublicKey(new SubjectPublicKeyInfo(seq(pub.getEncoded()))));

        BigInteger s = GlobalData.n.subtract(BigInteger.ONE);
        JCESM2PrivateKey pri = new JCESM2PrivateKey(new ECPrivateKeySpec(s, KeyIndexWrap.eccWrap(0)));
        assertEquals(pri, new JCESM2PrivateKey(new PrivateKeyInfo(seq(pri.getEncoded()))));

        assertEquals(7, new JCESM2PublicKey(new ECPublicKeySpec(w, KeyIndexWrap.eccWrap(7))).getKeyIndex());
        // the private key's index is its scalar, 1 to 50
        BigInteger fifty = BigInteger.valueOf(50);
        assertEquals(50, new JCESM2PrivateKey(new ECPrivateKeySpec(fifty, KeyIndexWrap.eccWrap(0))).getKeyIndex());
    }
}
