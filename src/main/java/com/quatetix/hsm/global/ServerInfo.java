/*
 * Holds a server address, a port and a connection password, with the two text fields kept as char
 * arrays that start as 16 zero chars.
 */
package com.quatetix.hsm.global;

/**
 *  ServerInfo类，包含服务器信息结构信息
 *
 */
public class ServerInfo {

	private char[] sServerAddr = new char[16];// 服务器IP地址
	private int nServerPort;// 服务器端口
	private char[] sConnectPwd = new char[16];// 连接密码

	public char[] getsServerAddr() {
		return sServerAddr;
	}

	public void setsServerAddr(char[] sServerAddr) {
		this.sServerAddr = sServerAddr;
	}

	/**
	 * The String setters replace the array with one as long as the string, not a 16-char array.
	 */
	public void setsServerAddr(String sServerAddr) {
		this.sServerAddr = sServerAddr.toCharArray();
	}

	public int getnServerPort() {
		return nServerPort;
	}

	public void setnServerPort(int nServerPort) {
		this.nServerPort = nServerPort;
	}

	public char[] getsConnectPwd() {
		return sConnectPwd;
	}

	public void setsConnectPwd(char[] sConnectPwd) {
		this.sConnectPwd = sConnectPwd;
	}

	public void setsConnectPwd(String sConnectPwd) {
		this.sConnectPwd = sConnectPwd.toCharArray();
	}

}
