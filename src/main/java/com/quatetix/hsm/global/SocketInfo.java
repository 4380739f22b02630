/*
 * Holds one device's connection state within a session: the owning session, the server record that
 * supplies address, port and password, both timeouts, the socket and a connected flag.
 */
package com.quatetix.hsm.global;

import java.net.Socket;

/**
 *  SocketInfo类，一台密码机在一个会话中的连接信息
 *
 */
public class SocketInfo {

	private SessionSocket session;
	/**
	 * Source for getIp, getPasswd and getPort; those getters throw NullPointerException until
	 * setServerInfo has been called.
	 */
	private ServerInfo serverInfo;
	private int connectTimeout;// 连接超时，秒
	private int serviceTimeout;// 服务超时，秒
	private Socket socket;
	/**
	 * Starts false and changes only through setConnect, so a non-null socket alone does not show
	 * that the connection is up.
	 */
	private boolean connect = false;

	public SessionSocket getSession() {
		return session;
	}

	public void setSession(SessionSocket session) {
		this.session = session;
	}

	public void setServerInfo(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getServiceTimeout() {
		return serviceTimeout;
	}

	public void setServiceTimeout(int serviceTimeout) {
		this.serviceTimeout = serviceTimeout;
	}

	public String getIp() {
		return new String(serverInfo.getsServerAddr());
	}

	public String getPasswd() {
		return new String(serverInfo.getsConnectPwd());
	}

	public int getPort() {
		return serverInfo.getnServerPort();
	}

	public Socket getSocket() {
		return socket;
	}

	public void setSocket(Socket socket) {
		this.socket = socket;
	}

	public boolean isConnect() {
		return connect;
	}

	public void setConnect(boolean connect) {
		this.connect = connect;
	}
}
