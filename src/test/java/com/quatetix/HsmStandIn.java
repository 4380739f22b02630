/*
 * Runs once per JVM. The first call reads ./swsds.ini, probes the first server's port and, when
 * nothing answers, launches a child JVM that runs the HsmStub source file, then polls the port
 * until it accepts connections.
 */
package com.quatetix;

import com.quatetix.hsm.global.DeviceInfo;
import com.quatetix.hsm.global.ServerInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the HSM stand-in (stubs/hsm/HsmStub.java) for the tests when nothing answers on the port
 * that ./swsds.ini names, and ends it with the test JVM.
 */
public final class HsmStandIn {

	/**
	 * Set before the probe, so later test classes return at once even if the first start threw.
	 */
	private static boolean checked;

	public static synchronized void start() throws Exception {
		if (checked) {
			return;
		}
		checked = true;
		DeviceInfo info = new DeviceInfo();
		info.loadConfig("./swsds.ini");
		int port = ((ServerInfo) info.getServer().get(0)).getnServerPort();
		if (answers(port)) {
			return;
		}
		// Runs the .java file directly, with the BouncyCastle jar and the main classes on the
		// classpath; stdout and stderr both go to target/hsm-stub.log.
		Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				"target/lib/bcprov-jdk18on.jar" + File.pathSeparator + "target/classes", "stubs/hsm/HsmStub.java")
				.redirectErrorStream(true).redirectOutput(new File("target/hsm-stub.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
		// Waits up to 120 seconds and probes every 200 ms, but gives up early if the child process
		// exits.
		long deadline = System.currentTimeMillis() + 120000;
		while (!answers(port)) {
			if (!stub.isAlive() || System.currentTimeMillis() > deadline) {
				throw new IllegalStateException("the HSM stand-in did not start, see target/hsm-stub.log");
			}
			Thread.sleep(200);
		}
	}

	private static boolean answers(int port) {
		try (Socket s = new Socket()) {
			// Any IOException counts as not answering, including a refused connection or the 500
			// ms timeout.
			s.connect(new InetSocketAddress("127.0.0.1", port), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
