/*
 * Appends the request parameters after the 12-byte header, so toByte yields one message of header
 * plus parameters.
 */
package com.quatetix.hsm.socket;

public class Request extends RequestHeader {

	private byte[] reqParams;// 请求参数数据
	
	public Request(byte[] reqParams) {	
		

		// Example: 20 parameter bytes give a total length of 32, the size toByte produces.
		setnTotalLength(12 + reqParams.length);
		this.reqParams = reqParams;
	}
	
	public void setReqParams(byte[] reqParams) {
		
		this.reqParams = reqParams;
	}

	@Override
	public byte[] toByte() {
		
		if(reqParams == null)
			return super.toByte();
		
		byte[] bytes = null;
		byte[] header = super.toByte();
		int len = header.length + reqParams.length;
		
		bytes = new byte[len];
		System.arraycopy(header, 0, bytes, 0, header.length);
		System.arraycopy(reqParams, 0, bytes, header.length, reqParams.length);
		
		return bytes;
	}
}
