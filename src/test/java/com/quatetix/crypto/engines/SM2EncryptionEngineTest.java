/*
 * Round-trips one plaintext through SM2EncryptionEngine with two key pairs. The first comes from
 * strength 256; the second comes from strength 1 << 16, which the key generator tests show selects
 * device key index 1. Each pair encrypts with its public key and decrypts with its private key.
 */
package com.quatetix.crypto.engines;

import static org.junit.Assert.assertArrayEquals;

import com.quatetix.HsmStandIn;
import com.quatetix.crypto.generators.SM2KeyPairGenerator;
import com.quatetix.crypto.params.SM2KeyGenerationParameters;

import java.security.SecureRandom;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.junit.BeforeClass;
import org.junit.Test;

public class SM2EncryptionEngineTest
{
    @BeforeClass
    public static void connect() throws Exception
    {
        // Makes sure the HSM service answers before any engine call reaches the device.
        HsmStandIn.start();
    }

    @Test
    public void encryptThenDecryptExternalAndInternal()
    {
        byte[] plain = "plain text for the SM2 engine".getBytes();
        for (int strength : new int[] { 256, 1 << 16 })
        {
            SM2KeyPairGenerator generator = new SM2KeyPairGenerator();
            generator.init(new SM2KeyGenerationParameters(new SecureRandom(), strength));
            AsymmetricCipherKeyPair pair = generator.generateKeyPair();

            SM2EncryptionEngine engine = new SM2EncryptionEngine();
            engine.init(true, pair.getPublic());
            byte[] cipher = engine.processBlock(plain, 0, plain.length);
            engine.init(false, pair.getPrivate());
            assertArrayEquals(plain, engine.processBlock(cipher, 0, cipher.length));
        }
    }
}
