/*
 * Tests the provider's Signature and SecureRandom services through the standard JCA calls. It
 * signs with SM3, SHA1 and SHA512 digests using an external pair and device key 1, and verifies
 * with an EC key from another provider. It also checks a signer ID given through setParameter,
 * device random bytes, and SM1 keys from an index-named random source or from device random data.
 * The class setup builds all keys once: the external pair from a 256-bit generator run, and the
 * internal public point from a 1 << 16 run.
 */
package com.quatetix.jce.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quatetix.HsmStandIn;
import com.quatetix.crypto.generators.SM1KeyGenerator;
import com.quatetix.crypto.generators.SM2KeyPairGenerator;
import com.quatetix.crypto.params.SM2KeyGenerationParameters;
import com.quatetix.crypto.params.SM2PrivateKeyParameters;
import com.quatetix.crypto.params.SM2PublicKeyParameters;
import com.quatetix.jce.exception.NotSupportException;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

public class QuatetixProviderTest
{
    /**
     * Passed to every getInstance call directly; it is never registered with Security.addProvider.
     */
    private static final Provider provider = new QuatetixProvider();
    private static final byte[] message = "message to sign".getBytes();

    private static JCESM2PublicKey publicKey;
    private static JCESM2PrivateKey privateKey;
    private static JCESM2PublicKey internalPublicKey;
    private static JCESM2PrivateKey internalPrivateKey;

    @BeforeClass
    public static void keys() throws Exception
    {
        HsmStandIn.start();
        AsymmetricCipherKeyPair pair = generate(256);
        SM2PublicKeyParameters pub = (SM2PublicKeyParameters)pair.getPublic();
        SM2PrivateKeyParameters pri = (SM2PrivateKeyParameters)pair.getPrivate();
        // The spec from eccWrap(0) goes where the curve parameters belong; index 0 matches the
        // generator's external pair.
        publicKey = new JCESM2PublicKey(new ECPublicKeySpec(new ECPoint(pub.getX(), pub.getY()), KeyIndexWrap.eccWrap(0)));
        privateKey = new JCESM2PrivateKey(new ECPrivateKeySpec(pri.getD(), KeyIndexWrap.eccWrap(0)));

        // Strength 1 << 16 gives the device pair at index 1; only its public point is kept.
        SM2PublicKeyParameters internal = (SM2PublicKeyParameters)generate(1 << 16).getPublic();
        internalPublicKey = new JCESM2PublicKey(
            new ECPublicKeySpec(new ECPoint(internal.getX(), internal.getY()), KeyIndexWrap.eccWrap(1)));
        // Paired with internalPublicKey through the same index 1 from eccWrap; the scalar passed
        // is BigInteger.ONE.
        internalPrivateKey = new JCESM2PrivateKey(new ECPrivateKeySpec(BigInteger.ONE, KeyIndexWrap.eccWrap(1)));
    }

    private static AsymmetricCipherKeyPair generate(int strength)
    {
        SM2KeyPairGenerator generator = new SM2KeyPairGenerator();
        generator.init(new SM2KeyGenerationParameters(new SecureRandom(), strength));
        return generator.generateKeyPair();
    }

    /**
     * The id, when given, goes through the deprecated setParameter overload that takes a String
     * and an Object, after initSign and before update.
     */
    private static byte[] sign(String algorithm, PrivateKey key, Object parameter) throws Exception
    {
        Signature signer = Signature.getInstance(algorithm, provider);
        signer.initSign(key);
        if (parameter != null)
        {
            signer.setParameter("id", parameter);
        }
        signer.update(message);
        return signer.sign();
    }

    private static boolean verify(String algorithm, PublicKey key, Object parameter, byte[] msg, byte[] sig)
        throws Exception
    {
        Signature verifier = Signature.getInstance(algorithm, provider);
        verifier.initVerify(key);
        if (parameter != null)
        {
            verifier.setParameter("id", parameter);
        }
        verifier.update(msg);
        return verifier.verify(sig);
    }

    /**
     * Signs message, then requires that the matching public key verifies it and that a different
     * message fails.
     */
    private static void assertSignature(String algorithm, PrivateKey pri, PublicKey pub) throws Exception
    {
        byte[] sig = sign(algorithm, pri, null);
        assertTrue(verify(algorithm, pub, null, message, sig));
        assertFalse(verify(algorithm, pub, null, "another message".getBytes(), sig));
    }

    @Test
    public void sm3WithSm2ExternalAndInternal() throws Exception
    {
        assertSignature("SM3WithSM2", privateKey, publicKey);
        // Device-held keys go through the same JCA calls as the external pair.
        assertSignature("SM3WithSM2", internalPrivateKey, internalPublicKey);
    }

    @Test
    public void shorterDigestSha1WithSm2() throws Exception
    {
        // SHA1 produces a 20-byte digest, shorter than the 32 bytes of SM3.
        assertSignature("SHA1WithSM2", internalPrivateKey, internalPublicKey);
    }

    @Test
    public void anotherProvidersEcPublicKeyVerifies() throws Exception
    {
        KeyFactory ec = KeyFactory.getInstance("EC", new BouncyCastleProvider());
        // A BouncyCastle EC public key with the same point and spec must also verify, so
        // verification cannot require a JCESM2PublicKey.
        assertSignature("SM3WithSM2", privateKey,
            ec.generatePublic(new ECPublicKeySpec(publicKey.getW(), KeyIndexWrap.eccWrap(0))));
    }

    @Test
    public void longerDigestSha512WithSm2() throws Exception
    {
        // SHA512 produces 64 bytes, twice the 32 bytes of SM3.
        assertSignature("SHA512WithSM2", privateKey, publicKey);
    }

    @Test
    public void signerIdVerifiesWithTheSameIdOnly() throws Exception
    {
        // The id value is a two-element list: the public key, then an ID string.
        byte[] sig = sign("SM3WithSM2", privateKey, Arrays.asList(publicKey, "alice@example.com"));
        assertTrue(verify("SM3WithSM2", publicKey, Arrays.asList(publicKey, "alice@example.com"), message, sig));
        // A different ID string, or no ID, must fail on the same signature, which shows the ID
        // enters the signed hash.
        assertFalse(verify("SM3WithSM2", publicKey, Arrays.asList(publicKey, "bob@example.com"), message, sig));
        assertFalse(verify("SM3WithSM2", publicKey, null, message, sig));
        try
        {
            // An ID string on its own, without the key in front, must be refused.
            sign("SM3WithSM2", privateKey, "alice@example.com");
            fail("a value other than [JCESM2PublicKey, String] must be refused");
        }
        catch (NotSupportException expected)
        {
        }
    }

    @Test
    public void deviceRandomAndSm1Keys() throws Exception
    {
        // RND resolves to JCESecureRandom; two 32-byte draws that differ is a probabilistic check.
        SecureRandom rnd = SecureRandom.getInstance("RND", provider);
        byte[] a = new byte[32], b = new byte[32];
        rnd.nextBytes(a);
        rnd.nextBytes(b);
        assertFalse(Arrays.equals(a, b));

        SM1KeyGenerator generator = new SM1KeyGenerator();
        // SM1Key7 resolves to a class registered by the provider's name scan; the expected key is
        // 15 zero bytes followed by 7, the index in that name.
        generator.init(new KeyGenerationParameters(SecureRandom.getInstance("SM1Key7", provider), 128));
        byte[] internal = new byte[16];
        internal[15] = 7;
        assertArrayEquals(internal, generator.generateKey());

        // With the plain device random source, keys are 16 bytes and two calls must differ.
        generator.init(new KeyGenerationParameters(rnd, 128));
        byte[] external = generator.generateKey();
        assertEquals(16, external.length);
        assertFalse(Arrays.equals(external, generator.generateKey()));
        try
        {
            // A 64-bit request must fail in init with IllegalArgumentException, before any key is
            // generated.
            generator.init(new KeyGenerationParameters(rnd, 64));
            fail("a 64-bit SM1 key must be refused");
        }
        catch (IllegalArgumentException expected)
        {
        }
    }
}
