/*
 * Tests SM2KeyPairGenerator and SwRSAKeyPairGenerator in two modes chosen by the strength value. A
 * plain bit length gives a pair with key index 0. Strength 2 << 16 gives a pair tagged with index
 * 2, whose public values must equal the device's public key at (2, 2). The device handle is used
 * only to read those public keys back for comparison.
 */
package com.quatetix.crypto.generators;

import static org.junit.Assert.assertEquals;

import com.quatetix.HsmStandIn;
import com.quatetix.crypto.params.SM2KeyGenerationParameters;
import com.quatetix.crypto.params.SM2PrivateKeyParameters;
import com.quatetix.crypto.params.SM2PublicKeyParameters;
import com.quatetix.crypto.params.SwRSAKeyParameters;
import com.quatetix.crypto.params.SwRSAPrivateCrtKeyParameters;
import com.quatetix.hsm.api.HSMDevice;
import com.quatetix.hsm.global.IRSAPublicKey;
import com.quatetix.hsm.global.SM2refPublicKey;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.junit.BeforeClass;
import org.junit.Test;

public class KeyPairGeneratorTest
{
    private static HSMDevice device;

    @BeforeClass
    public static void connect() throws Exception
    {
        HsmStandIn.start();
        device = HSMDevice.getInstance();
    }

    private static AsymmetricCipherKeyPair sm2(int strength)
    {
        SM2KeyPairGenerator generator = new SM2KeyPairGenerator();
        generator.init(new SM2KeyGenerationParameters(new SecureRandom(), strength));
        return generator.generateKeyPair();
    }

    private static AsymmetricCipherKeyPair rsa(int strength)
    {
        SwRSAKeyPairGenerator generator = new SwRSAKeyPairGenerator();
        // The public exponent is 65537 and the certainty 80; the strength argument is what selects
        // the mode.
        generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), new SecureRandom(), strength, 80));
        return generator.generateKeyPair();
    }

    @Test
    public void sm2ExternalAndInternal() throws Exception
    {
        AsymmetricCipherKeyPair pair = sm2(256);
        // A plain 256-bit request must give index 0 and a 256-bit private key.
        assertEquals(0, ((SM2PublicKeyParameters)pair.getPublic()).getKeyIndex());
        assertEquals(256, ((SM2PrivateKeyParameters)pair.getPrivate()).getBits());

        // 2 << 16 is 131072, or 0x20000; the part above the low 16 bits is 2, the index that both
        // halves of the pair must carry.
        pair = sm2(2 << 16);
        SM2PublicKeyParameters pub = (SM2PublicKeyParameters)pair.getPublic();
        assertEquals(2, pub.getKeyIndex());
        assertEquals(2, ((SM2PrivateKeyParameters)pair.getPrivate()).getKeyIndex());
        // The coordinates are compared as unsigned big-endian numbers, so the generator must
        // return the device's existing key rather than a freshly made one.
        SM2refPublicKey signingKey = device.getSM2PublicKey(2, 2);
        assertEquals(new BigInteger(1, signingKey.getX()), pub.getX());
        assertEquals(new BigInteger(1, signingKey.getY()), pub.getY());
    }

    @Test
    public void rsaExternalAndInternal() throws Exception
    {
        AsymmetricCipherKeyPair pair = rsa(1024);
        SwRSAPrivateCrtKeyParameters pri = (SwRSAPrivateCrtKeyParameters)pair.getPrivate();
        assertEquals(0, pri.getKeyIndex());
        // The external CRT key must be consistent: p times q equals the modulus, and the public
        // modulus equals the private one.
        assertEquals(pri.getModulus(), pri.getP().multiply(pri.getQ()));
        assertEquals(pri.getModulus(), ((SwRSAKeyParameters)pair.getPublic()).getModulus());

        // Same encoding for RSA: index 2 from 2 << 16, with modulus and exponent checked against
        // the device's RSA key at (2, 2).
        pair = rsa(2 << 16);
        SwRSAKeyParameters pub = (SwRSAKeyParameters)pair.getPublic();
        assertEquals(2, pub.getKeyIndex());
        IRSAPublicKey signingKey = device.getRSAPublicKey(2, 2);
        assertEquals(new BigInteger(1, signingKey.getN()), pub.getModulus());
        assertEquals(new BigInteger(1, signingKey.getE()), pub.getExponent());
    }
}
