/*
 * Static helpers that turn ints, chars and strings into bytes and back, map key indexes, and trim
 * or pad byte arrays to fixed lengths.
 */
package com.quatetix.util;

import com.quatetix.hsm.global.GlobalData;

import java.math.BigInteger;
import java.util.Arrays;

public class ConvertUtil {

	/**
	 * Little-endian: 0x01020304 gives {0x04, 0x03, 0x02, 0x01}.
	 */
	public static byte[] IntToByte(int num) {

		byte[] b = new byte[4];

		b[0] = (byte) (0xff & (num >> 0));

		b[1] = (byte) (0xff & (num >> 8));

		b[2] = (byte) (0xff & (num >> 16));

		b[3] = (byte) (0xff & (num >> 24));

		return b;

	}
	
	/**
	 * Writes the same four bytes into b at pos through pos+3 and returns b itself; pos+3 must lie
	 * inside b.
	 */
	public static byte[] IntToByte(int num, byte[] b, int pos) {

		b[pos] = (byte) (0xff & (num >> 0));

		b[pos+1] = (byte) (0xff & (num >> 8));

		b[pos+2] = (byte) (0xff & (num >> 16));

		b[pos+3] = (byte) (0xff & (num >> 24));

		return b;

	}
	
	public static byte CharToByte(char ch){
		 return (byte)ch;
	}
	
	/**
	 * Keeps only the low 8 bits of each char, so chars above 0xFF lose data; StringToByte does the
	 * same.
	 */
	public static byte[] CharToByte(char[] chArray){
		 int len = chArray.length;
		 byte[] b = new byte[len];
		 
		 for(int i=0; i < len; i++){
			 b[i] = (byte)chArray[i];
		 }
		 
		 return b;
	}
	
	public static byte[] StringToByte(String str){
		 int len = str.length();
		 byte[] b = new byte[len];
		 
		 for(int i=0; i < len; i++){
			 b[i] = (byte)str.charAt(i);
		 }
		 
		 return b;
	}
	
	
	/**
	 * Reverses IntToByte by reading b[0..3] little-endian; b needs at least four bytes.
	 */
	public static int ByteToInt(byte[] b) {

		int num = 0;

		int temp = (0xff & b[0]) << 0;
		num = num | temp;

		temp = (0xff & b[1]) << 8;
		num = num | temp;

		temp = (0xff & b[2]) << 16;
		num = num | temp;

		temp = (0xff & b[3]) << 24;
		num = num | temp;

		return num;

	}
	
	
	public static String ByteToString(byte[] b){
		StringBuffer sb = new StringBuffer();
		
		for(int i = 0; i < b.length; i ++){
			// A negative byte is sign-extended, e.g. 0x80 becomes char U+FF80, not U+0080;
			// ByteToChar behaves the same.
			sb.append((char)b[i]);
		}
		
		 return sb.toString();
	}
	
	public static char ByteToChar(byte b){
		 return (char)b;
	}
	
	public static char[] ByteToChar(byte[] bArray){
		 int len = bArray.length;
		 char[] chArray = new char[len];
		 
		 for(int i=0; i < len; i++){
			 chArray[i] = (char)bArray[i];
		 }
		 
		 return chArray;
	}
	
	/**
	 * RSA encryption keys map to even slots and all other usages to odd ones: index 3 gives 6 for
	 * SGD_RSA_ENC, else 5.
	 */
	public static int TransKeyIndex(int keyIndex, int keyUsage){
		int internalKeyIndex = 0;
		if(keyUsage == GlobalData.SGD_RSA_ENC){
			internalKeyIndex = (keyIndex<<1);
		}else{
			internalKeyIndex = ((keyIndex<<1) - 1);
		}
		return internalKeyIndex;
	}
	
	
	/**
	 * Left-pads with zeros to n bytes; a value already n or more bytes long after dropping the
	 * sign byte is returned as is, e.g. a 31-byte value with n of 32 gains one leading zero.
	 */
	public static byte[] toNBytes(BigInteger bigNum, int n) {
		byte[] tmp = bigNum.toByteArray();
		// toByteArray adds a sign byte when the top bit is set
		if (tmp.length == n + 1 && tmp[0] == 0) {
			tmp = Arrays.copyOfRange(tmp, 1, tmp.length);
		}
		if (tmp.length >= n) {
			return tmp;
		}
		byte[] val = new byte[n];
		Arrays.fill(val, (byte) 0);
		System.arraycopy(tmp, 0, val, n - tmp.length, tmp.length);
		return val;
	}
	
	public static byte[] addZero(byte[] val) {
		byte[] tmp = new byte[val.length + 1];
		tmp[0] = 0;
		System.arraycopy(val, 0, tmp, 1, val.length);
		return tmp;
	}
	
	/**
	 * Returns null, not an empty array, when val is empty or all zeros.
	 */
	public static byte[] delZero(byte[] val) {
			
		int i = 0;	
		for(i = 0;i < val.length && val[i] == 0;i++);//skip leading zero bytes
		if(i == val.length){//all zero
			return null;
		}
		byte[] tmp = new byte[val.length - i];
		System.arraycopy(val, i, tmp, 0, tmp.length);
		return tmp;
	}
	
	/**
	 * Left-pads val with the byte num up to n; a longer val is returned unchanged, and one of
	 * exactly n is copied into a new array.
	 */
	public static byte[] padd(byte[] val,  int num ,int n) {
		if(val.length > n){
			return val;
		}
		byte[] tmp = new byte[n];
		Arrays.fill(tmp, (byte) num);
		System.arraycopy(val, 0, tmp, n-val.length, val.length);
		return tmp;
	}
}
