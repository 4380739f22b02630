/*
 * Rebuilds the NetCommunication pool with one session that connects through a local TCP relay to
 * the HSM. One test checks that a reply header split across two TCP writes is read whole. The
 * other checks that a connection cut after login is retried and its session goes back to the pool
 * only once. The relay forwards client bytes unchanged and writes each chunk from the HSM in two
 * parts, 50 ms apart. After each test the pool is rebuilt from the device info in Jsds, and the
 * test waits until its sessions appear.
 */
package com.quatetix.hsm.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatetix.HsmStandIn;
import com.quatetix.hsm.api.HSMDevice;
import com.quatetix.hsm.global.DeviceInfo;
import com.quatetix.hsm.global.ServerInfo;
import com.quatetix.hsm.sds.Jsds;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Talks to the HSM through a local relay that changes how the replies cross the network. */
public class NetCommunicationTest {

	/**
	 * Counts the connections the relay accepts; the asserts use it to tell whether a reconnect
	 * happened.
	 */
	private final AtomicInteger connections = new AtomicInteger();

	@BeforeClass
	public static void connect() throws Exception {
		HsmStandIn.start();
		HSMDevice.getInstance();
		waitForSessions(Jsds.getDeviceInfo());
	}

	@After
	public void restorePool() throws Exception {
		NetCommunication.init(Jsds.getDeviceInfo());
		waitForSessions(Jsds.getDeviceInfo());
	}

	private static int pooledSessions() throws Exception {
		// Reads the private static pool field by reflection to count the sessions held in
		// socketPool.
		Field pool = NetCommunication.class.getDeclaredField("pool");
		pool.setAccessible(true);
		return ((SocketPool) pool.get(null)).socketPool.size();
	}

	/** Lets the pool's background thread add its sessions before the pool is built again. */
	private static void waitForSessions(DeviceInfo info) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		// Stops waiting after 10 seconds without failing, so a slow pool only delays the next
		// test.
		while (pooledSessions() < info.getConnectPoolSize() && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
	}

	@Test
	public void replyHeadersSplitAcrossSegmentsAreReadWhole() throws Exception {
		assertTrue(NetCommunication.init(viaRelay(false)));
		assertEquals(16, new Jsds().generateRandom(16).length);
		// A single connection shows the split header was reassembled without a reconnect.
		assertEquals(1, connections.get());
	}

	@Test
	public void retryAfterBrokenConnectionReturnsTheSessionOnce() throws Exception {
		assertTrue(NetCommunication.init(viaRelay(true)));
		assertEquals(16, new Jsds().generateRandom(16).length);
		// Two connections show exactly one retry; one pooled session shows the retried session was
		// returned once, not twice.
		assertEquals(2, connections.get());
		assertEquals(1, pooledSessions());
	}

	/**
	 * A pool of one session on a relay to the HSM. The relay sends each reply in two writes, the
	 * first of 6 bytes; with dropFirst it closes its first connection after the login reply.
	 */
	private DeviceInfo viaRelay(boolean dropFirst) throws IOException {
		ServerInfo device = (ServerInfo) Jsds.getDeviceInfo().getServer().get(0);
		// Port 0 lets the system pick a free port, with a backlog of 5, bound to loopback only.
		ServerSocket relay = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket client = relay.accept();
					// Disables Nagle's algorithm so the short first write goes out without
					// waiting.
					client.setTcpNoDelay(true);
					Socket hsm = new Socket(InetAddress.getLoopbackAddress(), device.getnServerPort());
					// Only the first connection, and only with dropFirst, stops forwarding once at
					// least 12 bytes, a reply header's length, have passed. The limit is checked
					// before each read, so a larger chunk is still sent whole.
					int limit = connections.incrementAndGet() == 1 && dropFirst ? 12 : Integer.MAX_VALUE;
					// Client-to-HSM bytes are forwarded unsplit and without limit; this thread
					// closes the HSM socket when it ends.
					new Thread(() -> forward(client::getInputStream, hsm::getOutputStream, Integer.MAX_VALUE,
							Integer.MAX_VALUE, hsm)).start();
					// HSM-to-client bytes are split after 6 bytes, half of the 12-byte header;
					// this thread closes the client socket when it ends.
					new Thread(() -> forward(hsm::getInputStream, client::getOutputStream, 6, limit, client)).start();
				}
			} catch (IOException e) {
			}
		});
		// Daemon, so the accept loop does not keep the test JVM alive.
		accept.setDaemon(true);
		accept.start();

		ServerInfo server = new ServerInfo();
		server.setsServerAddr("127.0.0.1");
		server.setnServerPort(relay.getLocalPort());
		// Copies the configured device's password so the login through the relay uses the same
		// credentials.
		server.setsConnectPwd(device.getsConnectPwd());
		DeviceInfo info = new DeviceInfo();
		info.setServer(new ArrayList<ServerInfo>(Arrays.asList(server)));
		info.setConnetTimeout(5);
		info.setServiceTimeout(5);
		// A pool of one lets the tests count the retry and the returned session exactly.
		info.setConnectPoolSize(1);
		return info;
	}

	/**
	 * Like a Supplier whose get may throw IOException, so socket stream getters can be passed as
	 * method references.
	 */
	private interface Opener<T> {
		T get() throws IOException;
	}

	private static void forward(Opener<InputStream> from, Opener<OutputStream> to, int split, int limit,
			Socket closeAtEnd) {
		byte[] buf = new byte[1 << 16];
		// Closing the given socket when forwarding ends also makes the other direction's read on
		// that socket end.
		try (Socket s = closeAtEnd) {
			InputStream in = from.get();
			OutputStream out = to.get();
			int n, total = 0;
			// Loops until end of stream, a read error, or total reaching limit.
			while (total < limit && (n = in.read(buf)) > 0) {
				int head = Math.min(n, split);
				out.write(buf, 0, head);
				out.flush();
				if (head < n) {
					// The pause before the rest lets the client see the 6-byte first part on its
					// own.
					Thread.sleep(50);
					out.write(buf, head, n - head);
				}
				total += n;
			}
		} catch (Exception e) {
		}
	}
}
