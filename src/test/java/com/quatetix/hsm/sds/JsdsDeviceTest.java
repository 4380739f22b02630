/*
 * Runs Jsds file, key-generation, key-status and key-import calls against the device. The class
 * setup calls HSMDevice.getInstance only to connect. JUnit builds a new test instance for each
 * test, so each test gets its own Jsds.
 */
package com.quatetix.hsm.sds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quatetix.HsmStandIn;
import com.quatetix.hsm.api.HSMDevice;
import com.quatetix.hsm.global.GlobalData;
import com.quatetix.hsm.global.IRSAPublicKey;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class JsdsDeviceTest {

	private final Jsds jsds = new Jsds();

	@BeforeClass
	public static void connect() throws Exception {
		HsmStandIn.start();
		HSMDevice.getInstance();
	}

	@Test
	public void fileStore() throws Exception {
		// A unique name for each run keeps leftovers from earlier runs from clashing with
		// createFile.
		String name = "file" + System.nanoTime();
		byte[] data = "device file".getBytes();
		assertTrue(jsds.createFile(name, 32));
		assertTrue(jsds.writeFile(name, 4, data));
		assertArrayEquals(data, jsds.readFile(name, 4, data.length));
		// Offset 30 plus 11 bytes runs past the 32-byte file, so the read must give null.
		assertNull(jsds.readFile(name, 30, data.length));
		assertTrue(jsds.deleteFile(name));
		// Reading a deleted file gives null instead of throwing.
		assertNull(jsds.readFile(name, 0, 4));
	}

	@Test
	public void internalKeyGenerationAndStatus() throws Exception {
		assertTrue(jsds.genInteranlKeyPair_RSA(10, GlobalData.SGD_RSA_SIGN, 1024));
		IRSAPublicKey first = jsds.exportPublicKey_RSA(10, GlobalData.SGD_RSA_SIGN);
		// Generating again at the same index must replace the pair, so the two moduli must differ.
		assertTrue(jsds.genInteranlKeyPair_RSA(10, GlobalData.SGD_RSA_SIGN, 1024));
		IRSAPublicKey second = jsds.exportPublicKey_RSA(10, GlobalData.SGD_RSA_SIGN);
		assertEquals(1024, second.getBits());
		assertFalse(Arrays.equals(first.getN(), second.getN()));

		int[] status = jsds.getKeyStatus(GlobalData.SGD_RSA_SIGN);
		// The status array is zero-based, so index 10 is at position 9: 1 after generation, 0 for
		// the unused index 99.
		assertEquals(1, status[10 - 1]);
		assertEquals(0, status[99 - 1]);
		// Status is reported per key type, so the SGD_RSA_ENC slot at index 10 stays 0.
		assertEquals(0, jsds.getKeyStatus(GlobalData.SGD_RSA_ENC)[10 - 1]);
	}

	@Test
	public void externalKeyPairRefusedByTheDeviceGivesNull() throws Exception {
		// Sizes the device refuses make these methods return null instead of throwing.
		assertNull(jsds.genExternalKeyPair_RSA(1000));
		assertNull(jsds.genExternalKeyPair_ECC(128));
	}

	@Test
	public void importAndDestroyKey() throws Exception {
		int handle = jsds.importKey(new byte[16]);
		assertTrue(handle > 0);
		assertTrue(jsds.destroyKey(handle));
		// Destroying the same handle a second time must return false.
		assertFalse(jsds.destroyKey(handle));
	}
}
