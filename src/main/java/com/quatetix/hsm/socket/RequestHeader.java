/*
 * Builds the fixed 12-byte header each request starts with: total length, task serial number and
 * command, written in that order as four bytes each by ConvertUtil.IntToByte.
 */
package com.quatetix.hsm.socket;

import com.quatetix.util.ConvertUtil;

import java.util.concurrent.atomic.AtomicInteger;

public class RequestHeader {
	protected int nTotalLength;// 消息总长度 信息头和信息体的总长度
	
	protected int nTaskSN;// 服务请求序列号
	
	protected int nCommand;// 服务请求命令字	
	
	/**
	 * Shared across all requests and threads; getAndIncrement gives each new header its own serial
	 * number, starting at 1, which the reply must echo.
	 */
	private static final AtomicInteger count = new AtomicInteger(1);

	public RequestHeader() {
		super();
		nTotalLength = 12;
		nTaskSN = count.getAndIncrement();
	}

	public int getnTotalLength() {
		return nTotalLength;
	}

	public void setnTotalLength(int nTotalLength) {
		this.nTotalLength = nTotalLength;
	}

	public int getnTaskSN() {
		return nTaskSN;
	}

	public void setnTaskSN(int nTaskSN) {
		this.nTaskSN = nTaskSN;
	}

	public int getnCommand() {
		return nCommand;
	}

	public void setnCommand(int nCommand) {
		this.nCommand = nCommand;
	}
	
	public byte[] toByte()
	{
		byte bArray[] = new byte[12];
		System.arraycopy(ConvertUtil.IntToByte(nTotalLength), 0, bArray, 0, 4);
		System.arraycopy(ConvertUtil.IntToByte(nTaskSN), 0, bArray, 4, 4);
		System.arraycopy(ConvertUtil.IntToByte(nCommand), 0, bArray, 8, 4);
		return bArray;
	}
}
