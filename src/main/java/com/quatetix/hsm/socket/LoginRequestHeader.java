/*
 * Builds the header of a login request: three int fields (total length, protocol version, session
 * ID) followed by three char arrays (connection password, private-key authorization code, reserved
 * block). toByte writes the fields in that order into a 60-byte array. After each field it moves
 * the write position forward by the length that field's conversion returned.
 */
package com.quatetix.hsm.socket;

import com.quatetix.util.ConvertUtil;

/**
 *  LoginRequestHeader类，封装登陆请求命令的数据头部信息
 *
 */
public class LoginRequestHeader {

	// 请求数据包的总长度
	private int nTotalLength;
	// 协议版本号
	private int nProtocalVersion;
	// 会话ID号
	private int nSessionID;
	// 服务器连接密码
	private char[] sConnectPwd = new char[16];
	// 私钥授权码
	private char[] pbPrikeyAutehenCode = new char[16];
	// 保留位
	private char[] pbReserved = new char[16];

	public LoginRequestHeader(int nTotalLength, int nProtocalVersion,
			int nSessionID) {
		this.nTotalLength = nTotalLength;
		this.nProtocalVersion = nProtocalVersion;
		this.nSessionID = nSessionID;
	}

	public LoginRequestHeader() {
		// The default total length of 60 matches the buffer size toByte allocates. The version and
		// session ID defaults are passed as written.
		this(60, 0x01000000, 123);
	}

	public int getnTotalLength() {
		return nTotalLength;
	}

	public void setnTotalLength(int nTotalLength) {
		this.nTotalLength = nTotalLength;
	}

	public int getnProtocalVersion() {
		return nProtocalVersion;
	}

	public void setnProtocalVersion(int nProtocalVersion) {
		this.nProtocalVersion = nProtocalVersion;
	}

	public int getnSessionID() {
		return nSessionID;
	}

	public void setnSessionID(int nSessionID) {
		this.nSessionID = nSessionID;
	}

	public char[] getsConnectPwd() {
		return sConnectPwd;
	}

	public void setsConnectPwd(char[] sConnectPwd) {
		this.sConnectPwd = sConnectPwd;
	}

	public char[] getPbPrikeyAutehenCode() {
		return pbPrikeyAutehenCode;
	}

	public void setPbPrikeyAutehenCode(char[] pbPrikeyAutehenCode) {
		this.pbPrikeyAutehenCode = pbPrikeyAutehenCode;
	}

	public char[] getPbReserved() {
		return pbReserved;
	}

	public void setPbReserved(char[] pbReserved) {
		this.pbReserved = pbReserved;
	}

	public byte[] toByte() {
		// The size stays 60 whatever nTotalLength or the char array lengths are. Bytes not written
		// remain zero, and converted fields that run past 60 bytes make arraycopy throw
		// IndexOutOfBoundsException.
		byte[] bytes = new byte[60];
		byte[] temp = null;
		int pos = 0;

		temp = ConvertUtil.IntToByte(this.nTotalLength);
		System.arraycopy(temp, 0, bytes, pos, temp.length);
		pos += temp.length;

		temp = ConvertUtil.IntToByte(this.nProtocalVersion);
		System.arraycopy(temp, 0, bytes, pos, temp.length);
		pos += temp.length;

		temp = ConvertUtil.IntToByte(this.nSessionID);
		System.arraycopy(temp, 0, bytes, pos, temp.length);
		pos += temp.length;
		
		temp = ConvertUtil.CharToByte(this.sConnectPwd);
		System.arraycopy(temp, 0, bytes, pos, temp.length);
		pos += temp.length;
		
		temp = ConvertUtil.CharToByte(this.pbPrikeyAutehenCode);
		System.arraycopy(temp, 0, bytes, pos, temp.length);
		pos += temp.length;
		
		temp = ConvertUtil.CharToByte(this.pbReserved);
		// The position is not advanced here because nothing follows the reserved block.
		System.arraycopy(temp, 0, bytes, pos, temp.length);

		return bytes;
	}

}
