/*
 * Checks ini loading by Jsds and DeviceInfo. It covers the values in the shipped ./swsds.ini, how
 * a bad port differs from a bad timeout, and that values keep their case. It also checks that
 * log-file problems do not fail a load and that loading twice does not add a second log handler.
 */
package com.quatetix.hsm.sds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quatetix.hsm.exception.SwsdsException;
import com.quatetix.hsm.global.DeviceInfo;
import com.quatetix.hsm.global.GlobalData;
import com.quatetix.hsm.global.ServerInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the text to a new temporary file, which the TemporaryFolder rule deletes after each
	 * test, and returns its path.
	 */
	private String ini(String text) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), text.getBytes());
		return f.getPath();
	}

	@Test
	public void shippedIniGivesDeviceTimeoutsAndPool() throws Exception {
		new Jsds().loadIniFile("./swsds.ini");
		DeviceInfo info = Jsds.getDeviceInfo();
		assertEquals(1, info.getServer().size());
		ServerInfo server = (ServerInfo) info.getServer().get(0);
		assertEquals("127.0.0.1", new String(server.getsServerAddr()));
		assertEquals(8008, server.getnServerPort());
		assertEquals(5, info.getConnectTimeout());
		assertEquals(60, info.getServiceTimeout());
		assertEquals(2, info.getConnectPoolSize());
	}

	@Test
	public void badPortDropsOnlyThatDeviceAndBadTimeoutFailsLoad() throws Exception {
		DeviceInfo info = new DeviceInfo();
		// The first device has a non-numeric port; loadConfig still returns true but keeps only
		// the second device.
		assertEquals(true, info.loadConfig(ini("[HSM1]\nip = 10.0.0.1\nport = x\n[HSM2]\nip = 10.0.0.2\nport = 9000\n")));
		assertEquals(1, info.getServer().size());
		assertEquals("10.0.0.2", new String(((ServerInfo) info.getServer().get(0)).getsServerAddr()));

		try {
			// Unlike a bad port, a non-numeric timeout makes Jsds.loadIniFile throw
			// SwsdsException.
			new Jsds().loadIniFile(ini("[HSM1]\nip = 10.0.0.1\n[Timeout]\nconnect = soon\n"));
			fail("a timeout that is not a number must fail the load");
		} catch (SwsdsException expected) {
		}
		try {
			new Jsds().loadIniFile(tmp.getRoot() + "/missing.ini");
			fail("a missing file must throw");
		} catch (SwsdsException expected) {
		}
	}

	@Test
	public void valuesKeepTheirCaseAndLogFileProblemsDoNotStopTheLoad() throws Exception {
		DeviceInfo info = new DeviceInfo();
		assertTrue(info.loadConfig(ini("[HSM1]\nip = 10.0.0.1\npasswd = AbCd1234\n")));
		assertEquals("AbCd1234", new String(((ServerInfo) info.getServer().get(0)).getsConnectPwd()));

		// A missing file still gives true from DeviceInfo.loadConfig, whereas Jsds.loadIniFile
		// throws for it above.
		assertTrue(new DeviceInfo().loadConfig(tmp.getRoot() + "/missing.ini"));
		File notAFolder = tmp.newFile();
		// The log path goes through a regular file, so no log directory can be created there, yet
		// the load must succeed.
		assertTrue(new DeviceInfo().loadConfig(ini("[ErrorLog]\nlogfile = " + notAFolder + "/swsds.log\n")));
	}

	@Test
	public void bareIniNameLogsBesideItAndAReloadReplacesTheHandler() throws Exception {
		// With a bare file name and no directory, the log is expected under SwxaLog relative to
		// the working directory.
		new DeviceInfo().loadConfig("swsds.ini");
		int handlers = GlobalData.log.getHandlers().length;
		new DeviceInfo().loadConfig("swsds.ini");
		// An unchanged handler count means the second load replaced the old handler instead of
		// adding one.
		assertEquals(handlers, GlobalData.log.getHandlers().length);
		String marker = "marker " + System.nanoTime();
		GlobalData.log.info(marker);
		// The marker includes the current nanoTime, so the match can only come from this run and
		// not from older log content.
		assertTrue(new String(Files.readAllBytes(Paths.get("SwxaLog/swsds.log"))).contains(marker));
	}
}
