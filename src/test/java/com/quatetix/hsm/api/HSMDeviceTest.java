/*
 * Calls HSMDevice directly against the running service. It covers random bytes, RSA and SM2 key
 * generation, and public and private operations with device keys chosen by index and with external
 * key objects. It also covers symmetric encryption with a given key or a KEK index, and SM3
 * hashing through HSMInterface. Requests the device must refuse are checked with assertRefused,
 * which expects SwsdsException. One device instance is shared by all tests after HsmStandIn.start.
 */
package com.quatetix.hsm.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quatetix.HsmStandIn;
import com.quatetix.crypto.digests.SM3Digest;
import com.quatetix.crypto.params.SM2PublicKeyParameters;
import com.quatetix.hsm.exception.SwsdsException;
import com.quatetix.hsm.global.ExRSArefPrivateKey;
import com.quatetix.hsm.global.ExRSArefPublicKey;
import com.quatetix.hsm.global.GlobalData;
import com.quatetix.hsm.global.IRSAPrivateKey;
import com.quatetix.hsm.global.IRSAPublicKey;
import com.quatetix.hsm.global.RSAKeyPair;
import com.quatetix.hsm.global.SM2refCipher;
import com.quatetix.hsm.global.SM2refKeyPair;
import com.quatetix.hsm.global.SM2refPublicKey;
import com.quatetix.hsm.global.SM2refSignature;
import com.quatetix.util.PrintUtil;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

public class HSMDeviceTest {

	private static HSMDevice device;

	@BeforeClass
	public static void connect() throws Exception {
		HsmStandIn.start();
		device = HSMDevice.getInstance();
	}

	/**
	 * Passes only when the call throws SwsdsException. Any other exception propagates, and a
	 * normal return reaches fail, whose AssertionError this catch does not swallow.
	 */
	private static void assertRefused(Callable<?> call) throws Exception {
		try {
			call.call();
			fail("expected SwsdsException");
		} catch (SwsdsException expected) {
		}
	}

	/**
	 * Reads the bytes as an unsigned big-endian number, so a first byte such as 0x80 does not make
	 * the value negative.
	 */
	private static BigInteger big(byte[] b) {
		return new BigInteger(1, b);
	}

	/** input below any modulus of that length */
	private static byte[] data(int len) throws Exception {
		byte[] data = device.genRandom(len);
		// A modulus of exactly len bytes has a nonzero top byte, so zeroing the top byte of the
		// input keeps it smaller. For example, 256 bytes fits under a 2048-bit modulus.
		data[0] = 0;
		return data;
	}

	@Test
	public void randomBytes() throws Exception {
		byte[] r = device.genRandom(32);
		assertEquals(32, r.length);
		// Two draws that differ is a probabilistic check; 32 equal random bytes twice is
		// practically impossible.
		assertFalse(Arrays.equals(r, device.genRandom(32)));
		// A length of zero must be refused rather than return an empty array.
		assertRefused(() -> device.genRandom(0));
	}

	@Test
	public void rsaKeyPairs() throws Exception {
		assertEquals(1024, device.genRSAKeyPair(1024).getPublicKey().getBits());
		RSAKeyPair pair = device.genRSAKeyPair(3072);
		// At 3072 bits the pair must use the ExRSAref key classes.
		assertTrue(pair.getPublicKey() instanceof ExRSArefPublicKey);
		assertTrue(pair.getPrivateKey() instanceof ExRSArefPrivateKey);
		IRSAPrivateKey pri = pair.getPrivateKey();
		assertEquals(3072, pri.getBits());
		// The two primes of the private key must multiply to the public modulus.
		assertEquals(big(pair.getPublicKey().getN()), big(pri.getP1()).multiply(big(pri.getP2())));
		// 1000 is not an accepted RSA size.
		assertRefused(() -> device.genRSAKeyPair(1000));
	}

	@Test
	public void internalRsaPublicThenPrivateGivesInputBack() throws Exception {
		IRSAPublicKey pub = device.getRSAPublicKey(1, 1);
		// Device key 1 must be 2048 bits, which is why the input below is 256 bytes.
		assertEquals(2048, pub.getBits());
		byte[] data = data(256);
		byte[] cipher = device.rsaPublicKeyOperation(1, 1, data);
		// The public operation must be raw RSA with no padding, data to the power e mod n,
		// recomputed here with modPow.
		assertEquals(big(data).modPow(big(pub.getE()), big(pub.getN())), big(cipher));
		assertArrayEquals(data, device.rsaPrivateKeyOperation(1, 1, cipher));
		// getRSAPublicKey(1, 3) must be refused, while (1, 1) above is accepted.
		assertRefused(() -> device.getRSAPublicKey(1, 3));
		// 255 bytes does not match the 256-byte modulus length, so the request must be refused.
		assertRefused(() -> device.rsaPublicKeyOperation(1, 1, new byte[255]));
	}

	@Test
	public void externalRsaWithGeneratedPair() throws Exception {
		RSAKeyPair pair = device.genRSAKeyPair(1024);
		byte[] data = data(128);
		byte[] cipher = device.rsaPublicKeyOperation(pair.getPublicKey(), data);
		assertArrayEquals(data, device.rsaPrivateKeyOperation(pair.getPrivateKey(), cipher));
	}

	@Test
	public void sm2KeyPairsAndInternalPublicKeys() throws Exception {
		SM2refKeyPair pair = device.genSM2KeyPair(256);
		assertEquals(256, pair.getPublicKey().getBits());
		assertEquals(256, pair.getPrivateKey().getBits());
		assertRefused(() -> device.genSM2KeyPair(128));
		assertEquals(256, device.getSM2PublicKey(1, 1).getBits());
		// The device keys at (1, 1) and (1, 2) must be different keys.
		assertFalse(Arrays.equals(device.getSM2PublicKey(1, 1).getX(), device.getSM2PublicKey(1, 2).getX()));
	}

	@Test
	public void sm2EncryptionInternalAndExternal() throws Exception {
		byte[] plain = "SM2 plain text".getBytes();
		SM2refCipher cipher = device.sm2PublicKeyEncryption(1, plain, 1);
		assertArrayEquals(plain, device.sm2PrivateKeyDecryption(1, cipher, 1));

		SM2refKeyPair pair = device.genSM2KeyPair(256);
		cipher = device.sm2PublicKeyEncryption(pair.getPublicKey(), plain, 1);
		assertArrayEquals(plain, device.sm2PrivateKeyDecryption(pair.getPrivateKey(), cipher, 1));
	}

	@Test
	public void sm2SigningInternalAndExternal() throws Exception {
		byte[] digest = device.genRandom(32);
		SM2refSignature sig = device.sm2Sign(1, digest);
		assertTrue(device.sm2Verify(1, sig, digest));

		SM2refKeyPair pair = device.genSM2KeyPair(256);
		sig = device.sm2Sign(pair.getPrivateKey(), digest);
		assertTrue(device.sm2Verify(pair.getPublicKey(), sig, digest));
		// Flipping the lowest bit of the last byte changes the digest, so both the external public
		// key and device key 1 must reject the signature.
		digest[31] ^= 1;
		assertFalse(device.sm2Verify(pair.getPublicKey(), sig, digest));
		assertFalse(device.sm2Verify(1, sig, digest));
	}

	@Test
	public void symmetricWithKeyAndWithKekIndex() throws Exception {
		// GB/T 32907 example: key and plain text are both this value
		byte[] key = new BigInteger("0123456789abcdeffedcba9876543210", 16).toByteArray();
		// The value starts with 0x01, so toByteArray gives exactly 16 bytes with no sign byte.
		// Algorithm 0x401 is called with a null IV, while 0x402 below takes a 16-byte IV.
		assertEquals("681edf34d206965e86b3e94f536e4246", PrintUtil.toHexString(device.encrypt(0x401, key, null, key)));

		byte[] data = device.genRandom(48);
		byte[] iv = device.genRandom(16);
		assertArrayEquals(data, device.decrypt(0x402, key, iv, device.encrypt(0x402, key, iv, data)));
		// The buffer is 16 bytes longer than MAX_BUFFER_SIZE, so the round trip covers input above
		// that size.
		byte[] large = new byte[GlobalData.MAX_BUFFER_SIZE + 16];
		assertArrayEquals(large, device.decrypt(0x402, key, iv, device.encrypt(0x402, key, iv, large)));
		// Passing an int instead of a key array takes the key from that KEK index; indexes 1 and 2
		// must give different ciphertexts for the same data and IV.
		byte[] kekCipher = device.encrypt(0x402, 1, iv, data);
		assertFalse(Arrays.equals(kekCipher, device.encrypt(0x402, 2, iv, data)));
		assertArrayEquals(data, device.decrypt(0x402, 1, iv, kekCipher));
		// An unknown algorithm number must be refused.
		assertRefused(() -> device.encrypt(0x999, key, null, data));
	}

	/**
	 * Hashes through the HSMInterface type rather than HSMDevice, with the input split between
	 * hashUpdate and hashDoFinal, so the parts must be joined in order.
	 */
	private static byte[] hash(HSMInterface hsm, int keyIndex, SM2refPublicKey pub, byte[] part1, byte[] part2)
			throws Exception {
		hsm.hashInit(keyIndex, pub);
		hsm.hashUpdate(part1);
		return hsm.hashDoFinal(part2);
	}

	@Test
	public void hashThroughInterface() throws Exception {
		byte[] part1 = "first part, ".getBytes(), part2 = "last part".getBytes();
		byte[] whole = "first part, last part".getBytes();
		SM3Digest sm3 = new SM3Digest();
		byte[] expected = new byte[32];
		sm3.update(whole, 0, whole.length);
		sm3.doFinal(expected, 0);
		// Index 0 with no public key must give plain SM3 of the joined text.
		assertArrayEquals(expected, hash(device, 0, null, part1, part2));

		SM2refPublicKey pub = device.getSM2PublicKey(1, 2);
		// expected is reused; doFinal overwrites all 32 bytes. The default ID and the device
		// public key at (1, 2) give the Z-prefixed digest.
		sm3.addId(new SM2PublicKeyParameters(0, 256, big(pub.getX()), big(pub.getY())), "1234567812345678".getBytes());
		sm3.update(whole, 0, whole.length);
		sm3.doFinal(expected, 0);
		// Index 1 with no key and index 0 with the same public key given explicitly must both
		// produce the Z-prefixed digest.
		assertArrayEquals(expected, hash(device, 1, null, part1, part2));
		assertArrayEquals(expected, hash(device, 0, pub, part1, part2));
	}
}
