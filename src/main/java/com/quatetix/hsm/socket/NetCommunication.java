/*
 * Sends one command to the devices behind a shared, static SocketPool and keeps the reply for the
 * caller. socketCommunication borrows a session, writes the bytes built by Request, reads the
 * 12-byte reply header and then the parameter bytes through readParams, and leaves them in
 * resHeader and resParams for the getters. When a socket is missing, a read breaks or the reply's
 * serial number does not match, reSocketCommunication reconnects the session's sockets through
 * sesseionSocketRepair and socketRepair, then resends once. The borrowed session is handed back
 * with pool.close, either in socketCommunication or inside reSocketCommunication when the retry
 * fails.
 */
package com.quatetix.hsm.socket;

import com.quatetix.hsm.exception.P11ConnectException;
import com.quatetix.hsm.global.DeviceInfo;
import com.quatetix.hsm.global.GlobalData;
import com.quatetix.hsm.global.SessionSocket;
import com.quatetix.hsm.global.SocketInfo;
import com.quatetix.util.Arrays;
import com.quatetix.util.ParseUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * 执行网络通信操作，管理通信所需资源，分析通信后的返回结果
 */
public class NetCommunication {

	private Logger log = GlobalData.log;

	/**
	 * Parsed reply header from ParseUtil.parseResponseHeader: index 0 is the total reply length
	 * including the 12 header bytes, index 1 the task serial number echoed back, index 2 the
	 * return code, where 0 means success.
	 */
	private int[] resHeader = new int[3];// 消息头

	/**
	 * Parameter bytes that followed the header in a reply read by readParams; null until one has
	 * been read.
	 */
	private byte[] resParams = null;// 消息体

	/**
	 * Shared by every NetCommunication instance, while resHeader and resParams belong to each
	 * instance and hold only that instance's last call.
	 */
	private static SocketPool pool = new SocketPool();

	/**
	 * The flag is read right after session 0 is built; the other sessions come from a background
	 * thread, which can still turn the flag false later.
	 */
	public static boolean init(DeviceInfo deviceInfo) {

		pool.createSocketPool(deviceInfo);

		return pool.isCreatePoolOk();
	}

	public int[] getResHeader() {
		return resHeader;
	}

	public byte[] getResParams() {
		return resParams;
	}

	/**
	 * Return code from the last parsed header; any non-zero value makes socketCommunication stop
	 * and return false.
	 */
	public int getReturenValue() {
		return resHeader[2];
	}

	/**
	 * With 10 stored bytes, off 4 and len 6 copies bytes 4 to 9, while off 5 and len 6 gives null
	 * because the range runs past the end.
	 */
	public byte[] getResParams(int off, int len) {

		if (off < 0)
			return null;

		if (resParams == null || off + len > resParams.length)
			return null;

		byte[] datas = new byte[len];

		System.arraycopy(resParams, off, datas, 0, len);

		return datas;

	}

	/**
	 * With isKeepDev false only one device of the borrowed session is used; with it true the same
	 * command goes to each device of the session in turn, and resHeader ends up with the last
	 * answer. Returns false on a non-zero return code or a failed retry, true once the targeted
	 * devices have answered with code 0.
	 */
	public boolean socketCommunication(int command, byte[] params,
			boolean isKeepDev) throws P11ConnectException {

		log.log(Level.FINE, "Current Thread: "
				+ Thread.currentThread().getId()
				+ " socketCommunication in");

		byte[] buffer = null;

		// Checked before borrowing, because after a failed init the list is empty and no
		// background thread fills it, so getSessionSocket would wait forever.
		if (!pool.isCreatePoolOk()) {

			throw new P11ConnectException("连接池初始化失败");
		}

		// Blocks until a session is idle; from here the session is out of the pool until
		// pool.close puts it back.
		SessionSocket ss = pool.getSessionSocket();
		if (ss == null) {
			log.log(Level.SEVERE,
					"Current Thread: " + Thread.currentThread().getId()
							+ " socketCommunication->getSessionSocket failed");
			return false;
		}

		int size = 1;
		if (isKeepDev)
			size = ss.getSize();

		// 需要时与所有连接的密码机交互
		for (int j = 0; j < size; j++) {

			SocketInfo si = ss.getSocketInfo();
			Socket socket = si.getSocket();

			log.log(Level.FINE, "Current Thread: "
					+ Thread.currentThread().getId()
					+ " socketCommunication " + j + " cnt IP: "
					+ si.getIp());

			// createSocket stores a socket only after a successful login, so null means this
			// device never connected; it is handled like a broken connection.
			if (socket != null) {

				OutputStream out = null;
				DataInputStream in = null;

				try {

					out = socket.getOutputStream();
					in = new DataInputStream(socket.getInputStream());

					// Each new Request draws a fresh task serial number, which the reply header
					// must echo.
					Request req = new Request(params);
					req.setnCommand(command);

					buffer = req.toByte();

					/* 发送请求数据 */
					out.write(buffer);
					out.flush();

					/* 接收HEADER数据 */
					buffer = new byte[12];
					Arrays.bytesFill(buffer, (byte) 0xFE, 12);

					// A header cut short by the end of the stream is handled as a broken connection
					// and retried through reSocketCommunication.
					int len = in.readNBytes(buffer, 0, 12);

					if (len != 12) {

						log.log(Level.WARNING,
								"Current Thread: "
										+ Thread.currentThread().getId()
										+ " 读数据错误长读：" + len
										+ "  " + si.getIp());

						// socket连接维护
						boolean isContinue = reSocketCommunication(si, command,
								params, isKeepDev);
						if (!isContinue) {
							log.log(Level.FINE, "Current Thread: "
									+ Thread.currentThread().getId()
									+ " socketCommunication return");

							return isContinue;
						}

						continue;
					}

					resHeader = ParseUtil.parseResponseHeader(buffer);
					// A reply with another serial number belongs to a different request, so the
					// stream is out of step; the connection is rebuilt and the command resent.
					if (resHeader[1] != req.getnTaskSN()) {

						log.log(Level.WARNING,
								"Current Thread: "
										+ Thread.currentThread().getId()
										+ " IP: "
										+ si.getIp()
										+ " task not equal");

						// socket连接维护
						boolean isContinue = reSocketCommunication(si, command,
								params, isKeepDev);
						if (!isContinue) {
							log.log(Level.FINE, "Current Thread: "
									+ Thread.currentThread().getId()
									+ " socketCommunication return");

							return isContinue;
						}

						continue;
					}

					// A device error is not retried: the entry and session go back, and the caller
					// reads the code through getReturenValue.
					if (resHeader[2] != 0) {
						log.log(Level.SEVERE, "Current Thread: "
								+ Thread.currentThread().getId()
								+ " " + "IP: "
								+ si.getIp() + " Return:0x"
								+ Integer.toHexString(resHeader[2]));

						ss.addSocketInfo(si);

						pool.close(ss);

						return false;
					}

					/* 接收返回参数数据域 */
					int resParamsLen = resHeader[0] - 12;

					// No parameters follow, so the entry goes back and the loop moves to the next
					// device.
					if (resParamsLen == 0) {
						ss.addSocketInfo(si);
						continue;
					}

					resParams = readParams(in, resParamsLen);

					ss.addSocketInfo(si);

				} catch (IOException e) {

					// This includes read timeouts, since createSocket sets the service timeout as
					// each socket's read timeout.
					log.log(Level.WARNING, "Current Thread: "
							+ Thread.currentThread().getId()
							+ " IP: " + si.getIp()
							+ " Socket IO Exception");

					// socket连接维护
					boolean isContinue = reSocketCommunication(si, command,
							params, isKeepDev);
					// When the retry succeeds the loop goes on, because the retry has already
					// returned the entry to the session.
					if (!isContinue) {
						log.log(Level.FINE, "Current Thread: "
								+ Thread.currentThread().getId()
								+ " socketCommunication return");

						return isContinue;
					}

				}

			} else {
				log.log(Level.WARNING, "Current Thread: "
						+ Thread.currentThread().getId()
						+ " IP: " + si.getIp()
						+ " do not create");

				// socket连接维护
				boolean isContinue = reSocketCommunication(si, command, params,
						isKeepDev);
				if (!isContinue) {
					log.log(Level.FINE, "Current Thread: "
							+ Thread.currentThread().getId()
							+ " socketCommunication return");

					return isContinue;
				}

			}

		}

		// Reached only when the loop ends without an early return; the session goes back for the
		// next caller.
		pool.close(ss);

		log.log(Level.FINE, "Current Thread: "
				+ Thread.currentThread().getId()
				+ " socketCommunication return");

		return true;
	}

	/**
	 * Returns false after giving the session back to the pool, or true with the session still
	 * borrowed, so the caller must close it.
	 */
	private boolean reSocketCommunication(SocketInfo si, int command,
			byte[] params, boolean isKeepDev) throws P11ConnectException {

		log.log(Level.FINE, "Current Thread: "
				+ Thread.currentThread().getId()
				+ " reSocketCommunication() in");

		SessionSocket ss = si.getSession();

		ss.addSocketInfoToHead(si);

		// Closes and reconnects each entry of the session, including working ones, so one broken
		// reply costs a new login on every device.
		sesseionSocketRepair(ss);

		si = ss.getSocketInfo();

		// Without isKeepDev any connected device will do: entries are cycled, at most getSize
		// times, until one reports isConnect.
		if (!isKeepDev) {
			int j = 0;

			while (j < ss.getSize() && !si.isConnect()) {

				ss.addSocketInfo(si);

				si = ss.getSocketInfo();

				j++;

			}

			if (!si.isConnect()) {

				log.log(Level.SEVERE, "Current Thread: "
						+ Thread.currentThread().getId()
						+ " all device can't connect");

				ss.addSocketInfo(si);

				pool.close(ss);

				return false;
			}

		} else {
			// With isKeepDev the answer must come from this particular device, so a failed
			// reconnect ends the whole call.
			if (!si.isConnect()) {

				log.log(Level.SEVERE, "Current Thread: "
						+ Thread.currentThread().getId()
						+ " IP：" + si.getIp() + " hsm device "
						+ " can't connect");

				ss.addSocketInfo(si);

				pool.close(ss);

				return false;
			}
		}

		Socket socket = si.getSocket();

		OutputStream out;

		DataInputStream in;

		try {

			out = socket.getOutputStream();
			in = new DataInputStream(socket.getInputStream());
			// The resend builds a new Request, so the task serial number differs from the failed
			// attempt's while params are sent unchanged.
			Request req = new Request(params);
			req.setnCommand(command);

			byte[] buffer = req.toByte();

			/* 发送请求数据 */
			out.write(buffer);
			out.flush();

			/* 接收HEADER数据 */
			buffer = new byte[12];
			Arrays.bytesFill(buffer, (byte) 0xFE, 12);

			int len = in.readNBytes(buffer, 0, 12);

			// Unlike the first attempt, a short header, wrong serial number or non-zero code here
			// is not retried; the call fails and the session goes back.
			if (len != 12) {

				log.log(Level.WARNING, "Current Thread: "
						+ Thread.currentThread().getId()
						+ " IP: "
						+ si.getIp()
						+ " read data error, length =" + len);

				// 释放socket连接
				ss.addSocketInfo(si);

				pool.close(ss);

				return false;
			}

			resHeader = ParseUtil.parseResponseHeader(buffer);
			if (resHeader[1] != req.getnTaskSN()) {

				log.log(Level.WARNING, "Current Thread: "
						+ Thread.currentThread().getId() + " IP: "
						+ si.getIp() + " task not equal");

				// 释放socket连接
				ss.addSocketInfo(si);

				pool.close(ss);

				return false;
			}

			if (resHeader[2] != 0) {

				log.log(Level.WARNING, "Current Thread: "
						+ Thread.currentThread().getId()
						+ " IP: "
						+ si.getIp() + " Return:0x"
						+ Integer.toHexString(resHeader[2]));

				// 释放socket连接
				ss.addSocketInfo(si);

				pool.close(ss);

				return false;
			}

			/* 接收返回参数数据域 */
			int resParamsLen = resHeader[0] - 12;

			if (resParamsLen == 0) {
				log.log(Level.FINE, "Current Thread: "
						+ Thread.currentThread().getId()
						+ " reSocketCommunication ok, resParamsLen == 0");

				ss.addSocketInfo(si);

				log.log(Level.FINE, "Current Thread: "
						+ Thread.currentThread().getId()
						+ " reSocketCommunication return");

				return true;
			}

			resParams = readParams(in, resParamsLen);

			// The caller returns the session to the pool when it is done with it.
			ss.addSocketInfo(si);

		} catch (Exception e) {

			// Any Exception, not only IOException, ends the retry as a failure.
			log.log(Level.WARNING, "Current Thread: "
					+ Thread.currentThread().getId()
					+ " reSocketCommunication Excption");

			// 释放socket连接
			ss.addSocketInfo(si);

			pool.close(ss);
			return false;

		}

		log.log(Level.FINE, "Current Thread: " +
				Thread.currentThread().getId()
				+ " reSocketCommunication return");

		return true;

	}

	/**
	 * Reads exactly length bytes in chunks of at most 8192 instead of allocating length bytes up
	 * front; 20000 bytes takes at least three reads (8192, 8192, 3616). End of stream before that
	 * throws EOFException.
	 */
	private static byte[] readParams(DataInputStream in, int length)
			throws IOException {

		if (length < 0)
			throw new IOException("invalid response length: " + length);

		int chunkSize = Math.min(length, 8192);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;

		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0)
				throw new EOFException();
			bos.write(chunk, 0, n);
			remaining -= n;
		}

		return bos.toByteArray();
	}

	/**
	 * createSocket uses only the SocketInfo and the logger, so a throwaway SocketPool serves; the
	 * result is the connect flag createSocket leaves on the entry.
	 */
	public boolean socketRepair(SocketInfo socketInfo) {

		log.log(Level.INFO,
				"Current Thread: "
						+ Thread.currentThread().getId()
						+ " IP:"
						+ socketInfo.getIp()
						+ " socket repair");

		try {

			if (socketInfo.getSocket() != null)
				socketInfo.getSocket().close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		SocketPool pool = new SocketPool();

		pool.createSocket(socketInfo);

		return socketInfo.isConnect();

	}

	/**
	 * Takes and returns each entry once, so the session keeps all its entries; failed repairs are
	 * only logged and leave that entry not connected.
	 */
	public void sesseionSocketRepair(SessionSocket ss) {

		log.log(Level.INFO,
				"Current Thread: " + Thread.currentThread().getId()
						+ " session repair in, label = " + ss.getLabel());

		for (int i = 0; i < ss.getSize(); i++) {

			SocketInfo socketInfo = ss.getSocketInfo();

			boolean isSuc = socketRepair(socketInfo);

			if (isSuc)
				log.log(Level.INFO,
						"Current Thread: " + Thread.currentThread().getId()
								+ " IP:" + socketInfo.getIp()
								+ " socket repair success");
			else
				log.log(Level.WARNING,
						"Current Thread: " + Thread.currentThread().getId()
								+ " IP:" + socketInfo.getIp()
								+ " socket repair failed");

			ss.addSocketInfo(socketInfo);

		}

		log.log(Level.INFO,
				"Current Thread: " + Thread.currentThread().getId()
						+ " session repair out, label = " + ss.getLabel());
	}
}
