/*
 * Keeps a list of idle sessions, each holding one logged-in socket per configured server, and
 * hands each session to one caller at a time. createSocketPool builds session 0 on the calling
 * thread and starts a Pool thread for the rest. getSessionSocket removes the first session under
 * the list's lock, waiting while the list is empty, and close appends a session and wakes waiters.
 * createSocket opens and logs in a single socket and is also called on its own to reconnect a
 * broken one.
 */
package com.quatetix.hsm.socket;

import com.quatetix.hsm.global.DeviceInfo;
import com.quatetix.hsm.global.GlobalData;
import com.quatetix.hsm.global.ServerInfo;
import com.quatetix.hsm.global.SessionSocket;
import com.quatetix.hsm.global.SocketInfo;
import com.quatetix.util.Arrays;
import com.quatetix.util.ParseUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SocketPool {
	/* 连接可用Socket池 */
	Vector<SessionSocket> socketPool = null;

	private Logger log = GlobalData.log;
	
	/**
	 * Goes false when session 0 or a background session reaches no server; createSocketPool sets
	 * it true again.
	 */
	private boolean isCreatePoolOk = true;

	public SocketPool() {

	}

	/**
	 * A new list replaces the old one, so sessions held before are dropped. Session 0 must reach
	 * at least one server, otherwise the flag goes false, the list stays empty and no thread
	 * starts.
	 */
	public void createSocketPool(DeviceInfo deviceInfo) {

		socketPool = null;

		socketPool = new Vector<SessionSocket>();
		
		isCreatePoolOk = true;

		int connectTimeout = deviceInfo.getConnectTimeout();
		int serviceTimeout = deviceInfo.getServiceTimeout();

		List<ServerInfo> server = deviceInfo.getServer();

		SessionSocket ss = createSessionSocket(0, server, connectTimeout, serviceTimeout);
		
		if (ss.isAllNotConnect())
		{
			log.log(Level.SEVERE, "Current Thread: " + Thread.currentThread().getId()
					+ " 所有的密码机都不能建立socket连接");	
			log.log(Level.SEVERE, "Current Thread: " + Thread.currentThread().getId()
					+ " 初始化连接池失败");	
			isCreatePoolOk = false;
			
			return;
		}		
		
		if(!ss.isAllConnect())
		{
			log.log(Level.WARNING, "Current Thread: " + Thread.currentThread().getId()
					+ " 不是所有的密码机都能建立socket连接");	
		}
		
		//主设备可用，先添加
		socketPool.add(ss);
		isCreatePoolOk = true;
		
		// 其余会话在后台线程中创建
		new Thread(new Pool(deviceInfo)).start();
	}

	
	/**
	 * Entries are built in server order and point back to the session, so a failed entry can find
	 * it; entries that fail to connect stay in the session.
	 */
	public SessionSocket createSessionSocket(int label, List<ServerInfo> server, int connectTimeout, int serviceTimeout)
	{
		SessionSocket ss = new SessionSocket(label);		
		
		for(int i = 0; i < server.size(); i++)
		{
			ServerInfo serverInfo = server.get(i);
			
			SocketInfo si = new SocketInfo();
			
			si.setSession(ss);
			si.setServerInfo(serverInfo);
			si.setConnectTimeout(connectTimeout);
			si.setServiceTimeout(serviceTimeout);
			
			createSocket(si);
			
			ss.addSocketInfo(si);
			
			if(! si.isConnect())
			{
				log.log(Level.WARNING, "Current Thread: " + Thread.currentThread().getId()
						+ " 创建socket连接失败");
			}
		}
		
		return ss;
	}

	class Pool implements Runnable {

		DeviceInfo deviceInfo;

		public Pool() {

		}

		public Pool(DeviceInfo deviceInfo) {

			this.deviceInfo = deviceInfo;
		}

		@Override
		public void run() {

			int connectTimeout = deviceInfo.getConnectTimeout();
			int serviceTimeout = deviceInfo.getServiceTimeout();
			
			List<ServerInfo> server = deviceInfo.getServer();
			
			// Starts at 1 because session 0 already exists; a pool size of 1 or less adds nothing.
			for (int i = 1; i < deviceInfo.getConnectPoolSize(); i++) {
				
				SessionSocket ss = createSessionSocket(i, server, connectTimeout, serviceTimeout);

				if(ss.isAllNotConnect())
				{
					log.log(Level.SEVERE, "Current Thread: " + Thread.currentThread().getId()
							+ " 所有的密码机都不能建立socket连接");	
					log.log(Level.SEVERE, "Current Thread: " + Thread.currentThread().getId()
							+ " 初始化连接池失败");	
					
					// Stops at the first session that reaches no server; sessions already added
					// stay in the list.
					isCreatePoolOk = false;
					return;
				}
				
				if (!ss.isAllConnect()) {
					log.log(Level.WARNING, "Current Thread: " + Thread.currentThread().getId()
							+ " 不是所有的密码机都能建立socket连接");
				}

				synchronized (socketPool) {

					socketPool.add(ss);
					
					// Waiters only sleep while the list is empty, so only the add that brings it
					// to one entry has to wake them.
					if (socketPool.size() == 1) {
						socketPool.notifyAll();
						log.log(Level.INFO, "Current Thread: " + Thread.currentThread().getId()
								+ " close(sesson) add session notifyAll, label = " + ss.getLabel());
					}
				}
			}
		}

	}

	/**
	 * The connect timeout and service timeout are in seconds; the service timeout becomes the
	 * socket's read timeout. Login succeeds only on a full 12-byte reply with return code 0.
	 */
	public void createSocket(SocketInfo si) {
		
		si.setConnect(false);
		
		
		// 发送登录请求数据
		LoginRequestHeader lrh = new LoginRequestHeader();
		lrh.setsConnectPwd(si.getPasswd().toCharArray());
		
		byte revBuffer[] = null;
		byte sendBuffer[] = lrh.toByte();

		OutputStream out = null;
		DataInputStream in = null;
		Socket socket = new Socket();
		
		
		try {
			
			socket.connect(new InetSocketAddress(si.getIp(), si.getPort()), si.getConnectTimeout() * 1000);
			socket.setSoTimeout(si.getServiceTimeout() * 1000);
			
			
			out = socket.getOutputStream();
			in = new DataInputStream(socket.getInputStream());

			out.write(sendBuffer);
			out.flush();

			
			revBuffer = new byte[12];
			Arrays.bytesFill(revBuffer, (byte) 0xFF, 12);
			int n = in.readNBytes(revBuffer, 0, 12);
			if (n != 12) {
				log.log(Level.SEVERE, "返回数据长度错误 : " + n);
				//关闭socket
				socket.close();	
				return ;
			}
			int[] resHeader = ParseUtil.parseResponseHeader(revBuffer);
			if (resHeader[2] != 0){
				log.log(Level.SEVERE, "Current Thread: " + Thread.currentThread().getId()
						+ " 返回错误码 : " + Integer.toHexString(resHeader[2]));	
				//关闭socket
				socket.close();	
				return ;
			}
			
		} catch (UnknownHostException e1) {			
			log.log(Level.WARNING, "Current Thread: " + Thread.currentThread().getId()
					+ " IP:" + si.getIp() + " UnknownHost Exception");
			try {
				socket.close();
			} catch (IOException e) {}
			
			return ;
		} catch (IOException e1) {
			log.log(Level.WARNING,"Current Thread: " + Thread.currentThread().getId() 
					+ " Current Thread: " + Thread.currentThread().getId()
					+ " IP:" + si.getIp() + " Socket IO Exception");
			try {
				socket.close();
			} catch (IOException e) {}
			
			return ;
		}

		// Only on success is the socket stored; on any failure the entry keeps its earlier socket,
		// if any, with isConnect false.
		si.setSocket(socket);
		si.setConnect(true);
	}
	
	public SessionSocket getSessionSocket() {
		
		log.log(Level.FINE, "Current Thread: " + Thread.currentThread().getId()
				+ " getSessionSocket in");
		
		SessionSocket ss = null;
		synchronized (socketPool) {
			while(socketPool.size() == 0){
				try {
					log.log(Level.INFO, "Current Thread: " + Thread.currentThread().getId() + " getSessionSocket wait");
					socketPool.wait();
				} catch (InterruptedException e) {
					// The interrupt is only logged and the loop waits again, so it does not end
					// the wait.
					log.log(Level.SEVERE, "Current Thread: " + Thread.currentThread().getId()
							+ " getSessionSocket->socketPool.wait() InterruptedException");
				}
			}
			ss = socketPool.remove(0);
		}
		
		log.log(Level.FINE, "Current Thread: " + Thread.currentThread().getId()
				+ " getSessionSocket out, label = " + ss.getLabel());
		
		return ss;
	}

	/**
	 * Appends at the end while getSessionSocket takes from the front, so idle sessions are reused
	 * in turn.
	 */
	public void close(SessionSocket ss) {
		
		log.log(Level.FINE, "Current Thread: " + Thread.currentThread().getId()
				+ " close(sesson) in, label = " + ss.getLabel());

		synchronized (socketPool) {
			
			socketPool.add(ss);
			if (socketPool.size() == 1) {
				socketPool.notifyAll();
				log.log(Level.INFO, "Current Thread: " + Thread.currentThread().getId() +
						" close(sesson) add session notifyAll, label = " + ss.getLabel());
			}
			

		}
		
		log.log(Level.FINE, "Current Thread: " + Thread.currentThread().getId()
				+ " close(sesson) out, label = " + ss.getLabel());
	}

	public boolean isCreatePoolOk() {
		return isCreatePoolOk;
	}

	public void setCreatePoolOk(boolean isCreatePoolOk) {
		this.isCreatePoolOk = isCreatePoolOk;
	}

	
}
