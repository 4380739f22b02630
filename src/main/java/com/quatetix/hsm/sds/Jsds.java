/*
 * Wraps device operations (files, key pairs, RSA and SM2 key operations, symmetric encryption,
 * random bytes and key import) as single requests sent to a remote cryptographic device. Most
 * instance methods pack their arguments into a byte array of 4-byte integer fields and
 * length-prefixed blobs, send it through a fresh NetCommunication with a command code from
 * GlobalData, and read back a 4-byte length followed by that many payload bytes through
 * getResParams. The static init is the setup step: it loads the configuration into the shared
 * static deviceInfo and passes it to NetCommunication.init. Failures are mostly logged and
 * reported as null, false or -1, though some paths throw P11ConnectException.
 */
package com.quatetix.hsm.sds;

import com.quatetix.hsm.exception.P11ConnectException;
import com.quatetix.hsm.exception.SwsdsException;
import com.quatetix.hsm.global.ByteKeyPair;
import com.quatetix.hsm.global.DeviceInfo;
import com.quatetix.hsm.global.ExRSArefPrivateKey;
import com.quatetix.hsm.global.ExRSArefPublicKey;
import com.quatetix.hsm.global.GlobalData;
import com.quatetix.hsm.global.IRSAPrivateKey;
import com.quatetix.hsm.global.IRSAPublicKey;
import com.quatetix.hsm.global.RSAKeyPair;
import com.quatetix.hsm.global.RSArefPrivateKey;
import com.quatetix.hsm.global.RSArefPublicKey;
import com.quatetix.hsm.global.SM2refCipher;
import com.quatetix.hsm.global.SM2refKeyPair;
import com.quatetix.hsm.global.SM2refPrivateKey;
import com.quatetix.hsm.global.SM2refPublicKey;
import com.quatetix.hsm.global.SM2refSignature;
import com.quatetix.hsm.socket.NetCommunication;
import com.quatetix.util.ConvertUtil;
import com.quatetix.util.Debug;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Instances hold only the trace flag and logger, while the configuration lives in the static
 * deviceInfo, so all instances share one configuration.
 */
public class Jsds implements IJsds {

	/**
	 * When true, the methods that check it print progress lines to standard output; it starts
	 * false and nothing here changes it.
	 */
	private boolean isTrace = false;
	/**
	 * Static and shared by all instances. init and loadIniFile set it, and setProfilePath reads it
	 * through isExistsDeviceInfo to decide whether a profile still needs loading.
	 */
	private static DeviceInfo deviceInfo = null;

	/**
	 * Reports whether a configuration has been loaded by either init or loadIniFile.
	 */
	public static boolean isExistsDeviceInfo() {
		if (deviceInfo != null) {
			return true;
		} else {
			return false;
		}
	}

	public static DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	/**
	 * Shared logger from GlobalData; failed requests are logged at SEVERE before the method
	 * returns its failure value.
	 */
	public Logger log = GlobalData.log;

	/**
	 * Sends a create-file request made of the size, a zero word, the name length counting a
	 * terminating zero, then the name bytes and that zero. For name "abc" and size 1024 the buffer
	 * is 4+8+3+1 = 16 bytes: size at 0, zero at 4, the value 4 at 8, the name at 12..14 and the
	 * terminator at 15. The buffer is sized for one byte per character of the name.
	 */
	public boolean createFile(String name, int size) throws P11ConnectException {
		if (isTrace)
			System.out.println("createFile");
		byte[] reqParams = new byte[4 + 8 + name.length() + 1];
		int index, temp_index = 0;
		index = 0;

		ConvertUtil.IntToByte(size, reqParams, index);
		index += 4;

		ConvertUtil.IntToByte(0, reqParams, index);
		index += 4;

		ConvertUtil.IntToByte(name.length() + 1, reqParams, index);
		index += 4;

		byte[] temp = ConvertUtil.CharToByte(name.toCharArray());
		temp_index = 0;
		while (temp_index < temp.length) {
			reqParams[index] = temp[temp_index++];
			index++;
		}
		// Writes the terminator that the name length sent above includes.
		reqParams[index] = 0;
		NetCommunication net = new NetCommunication();
		int command = GlobalData.SWC_CREATE_FILE;
		// Passes true as the third argument, as do deleteFile, writeFile and genInternalKeyPair;
		// the other requests here pass false.
		boolean result = net.socketCommunication(command, reqParams, true);
		if (!result) {
			if (isTrace)
				System.out.println("createFile failed");
			log.log(Level.SEVERE, "socketComminication error");
		} else {
			if (isTrace)
				System.out.println("createFile success");
		}
		return result;
	}

	/**
	 * Sends a delete-file request made only of the name length, counting a trailing zero, followed
	 * by the name bytes and that zero. For "ab" the request is 4+2+1 = 7 bytes, with 3 in the
	 * length field. Returns the communication result instead of throwing on a failed request.
	 */
	public boolean deleteFile(String name) throws P11ConnectException {
		if (isTrace)
			System.out.println("deleteFile");
		byte[] reqParams = new byte[4 + name.length() + 1];
		int index, temp_index = 0;
		index = 0;

		ConvertUtil.IntToByte(name.length() + 1, reqParams, index);
		index += 4;
		byte[] temp = ConvertUtil.CharToByte(name.toCharArray());
		temp_index = 0;
		while (temp_index < temp.length) {
			reqParams[index] = temp[temp_index++];
			index++;
		}
		reqParams[index] = 0;
		NetCommunication net = new NetCommunication();
		int command = GlobalData.SWC_DELETE_FILE;
		boolean result = net.socketCommunication(command, reqParams, true);
		if (!result) {
			if (isTrace)
				System.out.println("deleteFile failed");
			log.log(Level.SEVERE, "socketComminication error");
		} else {
			if (isTrace)
				System.out.println("deleteFile success");
		}
		return result;
	}

	/**
	 * The response is a 4-byte length followed by the key bytes, which are returned unparsed;
	 * exportPublicKey_ECC parses them itself. Unlike exportPublicKey_RSA, a failed request or a
	 * missing length word raises P11ConnectException rather than returning null.
	 */
	public byte[] exportPublicKey(int keyIndex, int keyUsage)
			throws P11ConnectException {
		byte[] reqParams = new byte[8];
		int index = 0;

		ConvertUtil.IntToByte(keyIndex, reqParams, index);
		index += 4;

		ConvertUtil.IntToByte(keyUsage, reqParams, index);
		index += 4;

		NetCommunication net = new NetCommunication();
		int command = GlobalData.SWC_EXP_PUB_KEY;
		boolean result = net.socketCommunication(command, reqParams, false);
		if (!result) {
			log.log(Level.SEVERE, "socketComminication error");
			throw new P11ConnectException("socketComminication error");
		}
		byte[] buffer = net.getResParams(0, 4);
		if (buffer == null) {
			log.log(Level.SEVERE, "getResParams null");
			throw new P11ConnectException("getResParams null");
		}
		int reqLen = ConvertUtil.ByteToInt(buffer);
		// Reads reqLen bytes starting right after the length word.
		buffer = net.getResParams(4, reqLen);
		return buffer;
	}

	/**
	 * Sends the same request as exportPublicKey, but the response length picks the key class. A
	 * length equal to RSArefPublicKey's size yields that type, and one equal to
	 * ExRSArefPublicKey's size yields the extended type. Any other length is logged and gives
	 * null.
	 */
	public IRSAPublicKey exportPublicKey_RSA(int keyIndex, int keyUsage)
			throws P11ConnectException {
		byte[] reqParams = new byte[8];
		int index = 0;

		ConvertUtil.IntToByte(keyIndex, reqParams, index);
		index += 4;

		ConvertUtil.IntToByte(keyUsage, reqParams, index);
		index += 4;

		NetCommunication net = new NetCommunication();
		int command = GlobalData.SWC_EXP_PUB_KEY;

		// Times only the round trip and prints it through Debug at DEBUG level.
		long t1 = System.currentTimeMillis();
		boolean result = net.socketCommunication(command, reqParams, false);
		Debug.println(Debug.DEBUG, "Time : " + (System.currentTimeMillis() - t1));
		if (!result) {
			log.log(Level.SEVERE, "socketComminication error");
			return null;
		}

		byte[] buffer = net.getResParams(0, 4);
		if (buffer == null) {
			log.log(Level.SEVERE, "getResParams null");
			return null;
		}

		IRSAPublicKey pubKey = null;
		int reqLen = ConvertUtil.ByteToInt(buffer);
		// Fresh instances are built just to read their sizes; because of the comparison order,
		// RSArefPublicKey is chosen if both sizes match.
		if (reqLen == (new RSArefPublicKey()).getSize()) {
			pubKey = new RSArefPublicKey();
		} else if (reqLen == (new ExRSArefPublicKey()).getSize()) {
			pubKey = new ExRSArefPublicKey();
		} else {
			log.log(Level.SEVERE, "length error");
			return null;
		}

		buffer = net.getResParams(4, reqLen);
		pubKey.parse(buffer);
		return pubKey;
	}

	/**
	 * keyType 1 exports with usage SGD_SM2_3, and any other value uses SGD_SM2_1. The method
	 * delegates to exportPublicKey, so connection failures throw. A payload whose length differs
	 * from SM2refPublicKey.getSize() also throws rather than returning null.
	 */
	public SM2refPublicKey exportPublicKey_ECC(int keyIndex, int keyType)
			throws P11ConnectException {
		int keyUsage = GlobalData.SGD_SM2_1;
		if (keyType == 1) {
			keyUsage = GlobalData.SGD_SM2_3;
		}

		byte[] buffer = exportPublicKey(keyIndex, keyUsage);
		int reqLen = buffer.length;
		if (reqLen != SM2refPublicKey.getSize()) {
			log.log(Level.SEVERE, "length error");
			throw new P11ConnectException("length error");
		}

		SM2refPublicKey publicKey = new SM2refPublicKey();
		publicKey.parse(buffer);

		return publicKey;

	}

	/**
	 * The request is just keyType as one 4-byte integer. The status count comes from the response
	 * header: its first value minus 12 gives the parameter length, and the first 4 parameter bytes
	 * are skipped. For a header value of 28, len is 16, the array holds 16/4 - 1 = 3 entries, and
	 * they are read from offsets 4, 8 and 12.
	 */
	public int[] getKeyStatus(int keyType) throws P11ConnectException {
		byte[] reqParams = ConvertUtil.IntToByte(keyType);

		NetCommunication net = new NetCommunication();
		int command = GlobalData.SWC_GET_KEY_STATUS;
		boolean result = net.socketCommunication(command, reqParams, false);
		if (!result) {
			log.log(Level.SEVERE, "socketComminication error");
			return null;
		}
		byte[] bstatus = new byte[4];
		int index = 0;
		int len = net.getResHeader()[0] - 12;
		byte[] buffer = net.getResParams();
		int[] status = new int[len / 4 - 1];
		int i = 4;
		// Copies each 4-byte group into the reused bstatus buffer before converting, since
		// ByteToInt takes a whole array.
		while (i < len) {
			int j = i;
			int n = 0;
			while (j < i + 4) {
				bstatus[n] = buffer[j];
				j++;
				n++;
			}
			status[index] = ConvertUtil.ByteToInt(bstatus);
			i += 4;
			index++;
		}
		return status;
	}

	/**
	 * The request is keyIndex, the password length plus one, the password bytes and a zero
	 * terminator. A 6-byte password gives a 4+4+6+1 = 15 byte request with 7 in the length field.
	 * A true result reflects only the request outcome; no response data is read.
	 */
	public boolean getPrivateKeyAccessRight(int keyIndex, byte[] password)
			throws P11ConnectException {
		byte[] reqParams = new byte[8 + password.length + 1];
		int index, temp_index = 0;
		index = 0;

		ConvertUtil.IntToByte(keyIndex, reqParams, index);
		index += 4;

		ConvertUtil.IntToByte(password.length + 1, reqParams, index);
		index += 4;

		temp_index = 0;
		while (temp_index < password.length) {
			reqParams[index] = password[temp_index++];
			index++;
		}
		reqParams[index] = 0;

		NetCommunication net = new NetCommunication();
		int command = GlobalData.SWC_GET_PRI_KEY_ACCESS;
		boolean result = net.socketCommunication(command, reqParams, false);
		if (!result) {
			log.log(Level.SEVERE, "socketComminication error");
			return false;
		}
		return true;
	}

	/**
	 * The request is keyIndex, keyUsage, two zero words, the input length and the input, so 20 +
	 * inData.length bytes; 128 input bytes give 148. The response is a length word followed by
	 * that many output bytes. If the length word is missing, the method returns null without
	 * logging.
	 */
	public byte[] internalPrivateKeyOperation_RSA(int keyIndex, int keyUsage,
			byte[] inData) throws P11ConnectException {
		boolean flag = false;
		byte[] reqParams = new byte[4 + 16 + inData.length];
		int index = 0;

		ConvertUtil.IntToByte(keyIndex, reqParams, index);
		index += 4;

		ConvertUtil.IntToByte(keyUsage, reqParams, index);
		index += 4;

		ConvertUtil.IntToByte(0, reqParams, index);
		index += 4;

		ConvertUtil.IntToByte(0, reqParams, index);
		index += 4;

		ConvertUtil.IntToByte(inData.length, reqParams, index);
		index += 4;

		System.arraycopy(inData, 0, reqParams, index, inData.length);

		NetCommunication net = new NetCommunication();

		int command = GlobalData.SWC_RSA_PRI_KEY_OPT;
		flag = net.socketCommunication(command, reqParams, false);
		if (!flag) {
			log.log(Level.SEVERE, "socketComminication error");
			return null;
		}
		byte[] temp = net.getResParams(0, 4);
		if (temp == null) {
			return null;
		}
		int len = ConvertUtil.ByteToInt(temp);
		byte[] result = net.getResParams(4, len);
		return result;
	}

	/**
	 * A length above GlobalData.MAX_BUFFER_SIZE returns null before any request is built, and a
	 * negative length reaches new byte[length] and throws NegativeArraySizeException. The request
	 * is offset, length, the name length with terminator, then the name and the terminator. The
	 * result is sized by the response length word, so it can be shorter than the requested length.
	 */
	public byte[] readFile(String name, int offset, int length)
			throws P11ConnectException {
		byte[] datas = null;
		if (length > GlobalData.MAX_BUFFER_SIZE)
			return datas;
		byte[] reqParams = new byte[4 + 8 + name.length() + 1];
		// On success the response payload replaces this array; on a failed request the method
		// returns null instead.
		datas = new byte[length];
		int index = 0;

		ConvertUtil.IntToByte(offset, reqParams, index);
		index += 4;

		ConvertUtil.IntToByte(length, reqParams, index);
		index += 4;

		ConvertUtil.IntToByte(name.length() + 1, reqParams, index);
		index += 4;

		byte[] temp = ConvertUtil.CharToByte(name.toCharArray());
		System.arraycopy(temp, 0, reqParams, index, temp.length);
		index += temp.length;

		reqParams[index++] = 0;

		NetCommunication net = new NetCommunication();
		int command = GlobalData.SWC_READ_FILE;
		boolean result = net.socketCommunication(command, reqParams, false);
		if (!result) {
			log.log(Level.SEVERE, "socketComminication error");
			return null;
		}
		byte[] buffer = net.getResParams(0, 4);
		if (buffer == null) {
			return null;
		}
		int len = ConvertUtil.ByteToInt(buffer);
		datas = net.getResParams(4, len);
		return datas;
	}

	/**
	 * Data above GlobalData.MAX_BUFFER_SIZE is refused with false. Unlike readFile, the layout
	 * puts the name before the data length: offset, name length with terminator, name, zero, data
	 * length, data. For name "f" and 10 data bytes the buffer is 4+8+1+1+10 = 24 bytes, with the
	 * data length at offset 10 and the data at 14.
	 */
	public boolean writeFile(String name, int offset, byte[] data)
			throws P11ConnectException {
		if (isTrace)
			System.out.println("writeFile");
		boolean result = false;
		if (data.length > GlobalData.MAX_BUFFER_SIZE) {
			log.log(Level.SEVERE, "socketComminication");
			return false;
		}
		byte[] reqParams = new byte[4 + 8 + name.length() + 1 + data.length];
		int index, temp_index = 0;
		index = 0;

		ConvertUtil.IntToByte(offset, reqParams, index);
		index += 4;

		ConvertUtil.IntToByte(name.length() + 1, reqParams, index);
		index += 4;
		byte[] temp = ConvertUtil.CharToByte(name.toCharArray());
		temp_index = 0;
		while (temp_index < temp.length) {
			reqParams[index] = temp[temp_index++];
			index++;
		}
		// The post-increment moves index past the terminator so the data length lands after it.
		reqParams[index++] = 0;

		ConvertUtil.IntToByte(data.length, reqParams, index);
		index += 4;

		System.arraycopy(data, 0, reqParams, index, data.length);

		NetCommunication net = new NetCommunication();
		int command = GlobalData.SWC_WRITE_FILE;
		result = net.socketCommunication(command, reqParams, true);
		if (!result) {
			if (isTrace)
				System.out.println("writeFile failed");
			log.log(Level.SEVERE, "socketComminication");
		} else {
			if (isTrace)
				System.out.println("writeFile success");
		}
		return result;
	}

	/**
	 * Forwards to genInternalKeyPair with the SGD_RSA algorithm code.
	 */
	public boolean genInteranlKeyPair_RSA(int keyIndex, int keyUsage,
			int keyBits) throws P11ConnectException {
		boolean result = genInternalKeyPair(GlobalData.SGD_RSA, keyIndex,
				keyUsage, keyBits);
		return result;
	}

	/**
	 * Forwards to genInternalKeyPair with SGD_ECDSA as the algorithm code.
	 */
	public boolean genInternalKeyPair_ECC(int keyIndex, int keyUsage, int keyBits)
			throws P11ConnectException {
		boolean result = genInternalKeyPair(GlobalData.SGD_ECDSA, keyIndex,
				keyUsage, keyBits);
		return result;
	}

	/**
	 * The request is the algorithm code, the key bits, then an index produced by
	 * ConvertUtil.TransKeyIndex from keyIndex and keyUsage. The device therefore receives one
	 * combined index instead of the two separate values.
	 */
	private boolean genInternalKeyPair(int type, int keyIndex, int keyUsage,
			int keyBits) throws P11ConnectException {
		boolean result = false;
		byte[] reqParams = new byte[4 + 8];
		int index = 0;

		ConvertUtil.IntToByte(type, reqParams, index);
		index += 4;
		ConvertUtil.IntToByte(keyBits, reqParams, index);
		index += 4;
		int internalKeyIndex = ConvertUtil.TransKeyIndex(keyIndex, keyUsage);

		ConvertUtil.IntToByte(internalKeyIndex, reqParams, index);
		index += 4;

		NetCommunication net = new NetCommunication();
		int command = GlobalData.SWC_GEN_INT_KEY_PAIR;
		result = net.socketCommunication(command, reqParams, true);

		if (!result) {
			log.log(Level.SEVERE, "socketComminication");
		}
		return result;
	}

	/**
	 * Negative lengths return null, and zero is sent unchanged. The request is the length as one
	 * integer, and the random bytes are read from offset 4 of the response, after its length word,
	 * without checking that word.
	 */
	public byte[] generateRandom(int length) throws P11ConnectException {
		if (length < 0)
			return null;
		// Replaced by the response payload below.
		byte[] rand = new byte[length];
		byte[] reqParams = ConvertUtil.IntToByte(length);
		NetCommunication net = new NetCommunication();
		int command = GlobalData.SWC_GEN_RANDOM;

		boolean result = net.socketCommunication(command, reqParams, false);
		if (!result) {
			log.log(Level.SEVERE, "socketComminication");
			return null;
		}
		rand = net.getResParams(4, length);
		return rand;
	}

	/**
	 * Inputs longer than GlobalData.ExRSAref_MAX_LEN are refused with null. The request is three
	 * zero words, the key size, the key in its ref byte format, the input length and the input, so
	 * 20 + key size + inData.length bytes. internalPublicKeyOperation_RSA uses the same command
	 * but puts index and usage in the first two words and sends no key.
	 */
	public byte[] externalPublicKeyOperation_RSA(IRSAPublicKey publicKey,
			byte[] inData) throws P11ConnectException {
		if (inData.length > GlobalData.ExRSAref_MAX_LEN) {
			log.log(Level.SEVERE, "socketComminication");
			return null;
		}
		boolean flag = false;
		byte[] reqParams = new byte[4 + 16 + inData.length
				+ publicKey.getSize()];
		int pos = 0;

		ConvertUtil.IntToByte(0, reqParams, pos);
		pos += 4;
		ConvertUtil.IntToByte(0, reqParams, pos);
		pos += 4;
		ConvertUtil.IntToByte(0, reqParams, pos);
		pos += 4;
		ConvertUtil.IntToByte(publicKey.getSize(), reqParams, pos);
		pos += 4;
		System.arraycopy(publicKey.getRefFormatBytes(), 0, reqParams, pos,
				publicKey.getSize());
		pos += publicKey.getSize();
		ConvertUtil.IntToByte(inData.length, reqParams, pos);
		pos += 4;
		System.arraycopy(inData, 0, reqParams, pos, inData.length);

		NetCommunication net = new NetCommunication();
		int command = GlobalData.SWC_RSA_PUB_KEY_OPT;

		flag = net.socketCommunication(command, reqParams, false);
		if (!flag) {
			log.log(Level.SEVERE, "socketComminication");
			return null;
		}
		// The output length comes from the first response word, and the output starts at offset 4.
		int len = ConvertUtil.ByteToInt(net.getResParams(0, 4));
		byte[] dataOutput = net.getResParams(4, len);
		return dataOutput;
	}

	/**
	 * Uses the same command as externalPublicKeyOperation_RSA but names a stored key. The request
	 * is keyIndex, keyUsage, two zero words where the external form carries a key size, then the
	 * input length and the input, 20 + inData.length bytes in all.
	 */
	public byte[] internalPublicKeyOperation_RSA(int keyIndex, int keyUsage,
			byte[] inData) throws P11ConnectException {
		if (inData.length > GlobalData.ExRSAref_MAX_LEN) {
			log.log(Level.SEVERE, "socketComminication");
			return null;
		}
		boolean flag = false;
		byte[] reqParams = new byte[4 + 16 + inData.length];
		int pos = 0;

		ConvertUtil.IntToByte(keyIndex, reqParams, pos); // 公钥索引
		pos += 4;
		ConvertUtil.IntToByte(keyUsage, reqParams, pos);
		pos += 4;
		ConvertUtil.IntToByte(0, reqParams, pos);
		pos += 4;
		ConvertUtil.IntToByte(0, reqParams, pos);
		pos += 4;
		ConvertUtil.IntToByte(inData.length, reqParams, pos);
		pos += 4;
		System.arraycopy(inData, 0, reqParams, pos, inData.length);

		NetCommunication net = new NetCommunication();
		int command = GlobalData.SWC_RSA_PUB_KEY_OPT;

		flag = net.socketCommunication(command, reqParams, false);
		if (!flag) {
			log.log(Level.SEVERE, "socketComminication");
			return null;
		}
		int len = ConvertUtil.ByteToInt(net.getResParams(0, 4));
		byte[] dataOutput = net.getResParams(4, len);
		return dataOutput;
	}

	/**
	 * Stores a configuration in the static deviceInfo only after three checks pass: the file
	 * exists, DeviceInfo.loadConfig accepts it, and it does not equal the configuration already
	 * loaded. Each failed check throws SwsdsException, so a return of true simply marks success.
	 */
	public boolean loadIniFile(String filePath) throws SwsdsException {
		File file = new File(filePath);
		if (!file.exists()) {
			throw new SwsdsException(filePath + " :文件不存在");
		}
		DeviceInfo tDeviceInfo = new DeviceInfo();
		if (!tDeviceInfo.loadConfig(filePath)) {

			throw new SwsdsException("配置文件格式不正确");
		}
		// A configuration equal to the current one is rejected with the same format message, and
		// the existing deviceInfo stays in place.
		if (tDeviceInfo.equals(deviceInfo)) {
			throw new SwsdsException("配置文件格式不正确");
		}

		deviceInfo = tDeviceInfo;
		return true;
	}

	/**
	 * Loads swsds.ini from the given directory only when no configuration is loaded yet; once one
	 * exists, the path is ignored and true is returned. Any exception from loading becomes false.
	 */
	public boolean setProfilePath(String filePath) {
		if (!isExistsDeviceInfo()) {
			try {
				loadIniFile(filePath + "/" + "swsds.ini");
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Its size acts as a busy marker: init adds one entry while working and removes it in finally,
	 * and waiting threads block on the list's monitor until it is empty.
	 */
	private static List<String> mutex = new ArrayList<String>();
	/**
	 * Set true only after init completes without an exception; once it is true, later init calls
	 * skip loading even if they pass a different path.
	 */
	private static boolean isInitOk = false;

	/**
	 * Serializes setup on the mutex monitor. The first successful call reads the configuration,
	 * stores it in the static deviceInfo and initializes NetCommunication with it; a false return
	 * from NetCommunication.init becomes a SwsdsException. Any exception clears isInitOk and is
	 * rethrown, so the next call tries again.
	 */
	public static void init(String path) throws Exception {
		synchronized (mutex) {
			while (mutex.size() > 0) {
				try {
					mutex.wait();
				} catch (InterruptedException e) {
				}
			}
			mutex.add("lock");
			try {
				if (!isInitOk) {
					// deviceInfo is assigned before NetCommunication.init runs, so if network init
					// fails it still holds the new configuration while isInitOk stays false.
					deviceInfo = readConfigFile(path);
					boolean flag = NetCommunication.init(deviceInfo);
					if (!flag) {
						throw new SwsdsException("NetCommunication.init() error");
					}
				}
			} catch (Exception e) {
				isInitOk = false;
				throw e;
			} finally {
				// Runs on both the success and failure paths so the marker never outlives this
				// call, and waiters are woken only once the list is empty.
				mutex.remove(0);
				if (mutex.size() == 0) {
					mutex.notifyAll();
				}
			}
			// Reached only when the try block did not throw, because the catch rethrows.
			isInitOk = true;
		}
	}

	/**
	 * Performs the same existence, format and equality checks as loadIniFile, but returns the
	 * parsed configuration for init to store instead of storing it here.
	 */
	private static DeviceInfo readConfigFile(String path) throws Exception {
		File file = new File(path);
		if (!file.exists()) {
			throw new SwsdsException("配置文件[ " + path + " ]文件不存在");
		}
		DeviceInfo tDeviceInfo = new DeviceInfo();
		if (!tDeviceInfo.loadConfig(path)) {

			throw new SwsdsException("配置文件格式不正确");
		}
		if (tDeviceInfo.equals(deviceInfo)) {
			throw new SwsdsException("配置文件格式不正确");
		}
		return tDeviceInfo;
	}

	/**
	 * Sends the key as a length word followed by its bytes, and returns the integer in the first
	 * four response bytes as keyIndex. A failed request returns -1.
	 */
	public int importKey(byte[] key) throws P11ConnectException {
		byte[] reqParams = new byte[4 + key.length];
		ConvertUtil.IntToByte(key.length, reqParams, 0);
		System.arraycopy(key, 0, reqParams, 4, key.length);

		NetCommunication net = new NetCommunication();

		boolean flag = net.socketCommunication(GlobalData.SWC_IMPORT_KEY,
				reqParams, false);
		if (!flag) {
			log.log(Level.SEVERE, "socketComminication");
			return -1;
		}
		int keyIndex = ConvertUtil.ByteToInt(net.getResParams(0, 4));
		return keyIndex;

	}

	/**
	 * The request is the key id as a single integer, and no response data is read.
	 */
	public boolean destroyKey(int keyId) throws P11ConnectException {
		byte[] reqParams = new byte[4];
		ConvertUtil.IntToByte(keyId, reqParams, 0);

		NetCommunication net = new NetCommunication();

		boolean flag = net.socketCommunication(GlobalData.SWC_DESTROY_KEY,
				reqParams, false);
		if (!flag) {
			log.log(Level.SEVERE, "socketComminication");
			return false;
		}
		return true;
	}

	/**
	 * The request is algId, keyType, keyIndex, key length, key, IV length, IV, data length and
	 * data, sized 24 + data + key + IV bytes. A null key sends length 0 and no key bytes. For an
	 * even algId other than 2050, a 16-byte key and 32 data bytes, the request is 24+32+16+16 = 88
	 * bytes.
	 */
	public byte[] encrypt(int algId, int keyType, int keyIndex, byte[] iv,
			byte[] key, byte[] data) throws P11ConnectException {
		byte[] zeroIv = new byte[16];
		byte[] ivBytes = null;
		int ivLen = 0;
		int keyLen = 0;
		if (key != null)
			keyLen = key.length;

		/**
		 * 非ECB方式，设置默认IV向量和长度
		 */
		if ((algId & 0x01) == 0) {
			// Odd algId values send an IV length of 0 and no IV. Even values send 8 bytes for 2050
			// and 16 bytes otherwise, taken from the supplied iv or from 16 zero bytes. A supplied
			// iv shorter than ivLen makes the arraycopy below throw IndexOutOfBoundsException.
			ivBytes = iv == null ? zeroIv : iv;
			ivLen = algId == 2050 ? 8 : 16;
		}

		// The six 4-byte fields are the three identifiers plus the key, IV and data lengths.
		int reqParasLen = 4 + 4 + 4 + 4 + 4 + 4 + data.length + keyLen
				+ ivLen;
		byte[] reqParams = new byte[reqParasLen];
		int pos = 0;

		ConvertUtil.IntToByte(algId, reqParams, pos); // pos+4
		pos += 4;
		ConvertUtil.IntToByte(keyType, reqParams, pos); // pos+4
		pos += 4;
		ConvertUtil.IntToByte(keyIndex, reqParams, pos); // pos+4
		pos += 4;
		ConvertUtil.IntToByte(keyLen, reqParams, pos);// pos+4
		pos += 4;
		if (keyLen > 0) {
			System.arraycopy(key, 0, reqParams, pos, keyLen);
			pos += keyLen;
		}
		ConvertUtil.IntToByte(ivLen, reqParams, pos); // pos+4
		pos += 4;
		if (ivLen > 0) {
			System.arraycopy(ivBytes, 0, reqParams, pos, ivLen);
			pos += ivLen;
		}
		ConvertUtil.IntToByte(data.length, reqParams, pos);// pos+4
		pos += 4;
		System.arraycopy(data, 0, reqParams, pos, data.length);
		pos += data.length;

		NetCommunication net = new NetCommunication();
		int command = GlobalData.SWC_SYMM_ENCRYPT;

		boolean flag = net.socketCommunication(command, reqParams, false);
		if (!flag) {
			log.log(Level.SEVERE, "socketComminication");
			return null;
		}
		int len = ConvertUtil.ByteToInt(net.getResParams(0, 4));
		byte[] encryptData = net.getResParams(4, len);
		return encryptData;

	}

	/**
	 * Builds the same request layout as encrypt, with the same IV rules, but sends the symmetric
	 * decrypt command.
	 */
	public byte[] decrypt(int algId, int keyType, int keyIndex, byte[] iv,
			byte[] key, byte[] data) throws P11ConnectException {
		byte[] zeroIv = new byte[16];
		byte[] ivBytes = null;
		int ivLen = 0;
		int keyLen = 0;
		if (key != null)
			keyLen = key.length;

		/**
		 * 非ECB方式，设置默认IV向量和长度
		 */
		if ((algId & 0x01) == 0) {
			// Same IV selection as encrypt: odd algId sends none, and even algId sends 8 bytes for
			// 2050 and 16 otherwise, all zeros when iv is null.
			ivBytes = iv == null ? zeroIv : iv;
			ivLen = algId == 2050 ? 8 : 16;
		}

		int reqParasLen = 4 + 4 + 4 + 4 + 4 + 4 + data.length + keyLen
				+ ivLen;

		byte[] reqParams = new byte[reqParasLen];
		int pos = 0;

		ConvertUtil.IntToByte(algId, reqParams, pos); // pos+4
		pos += 4;
		ConvertUtil.IntToByte(keyType, reqParams, pos); // pos+4
		pos += 4;
		ConvertUtil.IntToByte(keyIndex, reqParams, pos); // pos+4
		pos += 4;
		ConvertUtil.IntToByte(keyLen, reqParams, pos);// pos+4
		pos += 4;
		if (keyLen > 0) {
			System.arraycopy(key, 0, reqParams, pos, keyLen);
			pos += keyLen;
		}
		ConvertUtil.IntToByte(ivLen, reqParams, pos); // pos+4
		pos += 4;
		if (ivLen > 0) {
			System.arraycopy(ivBytes, 0, reqParams, pos, ivLen);
			pos += ivLen;
		}
		ConvertUtil.IntToByte(data.length, reqParams, pos);// pos+4
		pos += 4;
		System.arraycopy(data, 0, reqParams, pos, data.length);
		pos += data.length;

		NetCommunication net = new NetCommunication();
		int command = GlobalData.SWC_SYMM_DECRYPT;

		boolean flag = net.socketCommunication(command, reqParams, false);
		if (!flag) {
			log.log(Level.SEVERE, "socketComminication");
			return null;
		}
		int len = ConvertUtil.ByteToInt(net.getResParams(0, 4));
		byte[] decryptData = net.getResParams(4, len);
		return decryptData;
	}

	/**
	 * Mirrors externalPublicKeyOperation_RSA: three zero words, the private key size, the key in
	 * ref format, the input length and the input. It is sent with the private-key command that
	 * internalPrivateKeyOperation_RSA also uses. Inputs over GlobalData.ExRSAref_MAX_LEN give
	 * null.
	 */
	public byte[] externalPrivateKeyOperation_RSA(IRSAPrivateKey privateKey,
			byte[] inData) throws P11ConnectException {
		if (inData.length > GlobalData.ExRSAref_MAX_LEN) {
			log.log(Level.SEVERE, "socketComminication");
			return null;
		}
		boolean flag = false;
		byte[] reqParams = new byte[4 + 16 + inData.length
				+ privateKey.getSize()];
		int pos = 0;

		ConvertUtil.IntToByte(0, reqParams, pos);// pos + 4
		pos += 4;
		ConvertUtil.IntToByte(0, reqParams, pos);// pos + 4
		pos += 4;
		ConvertUtil.IntToByte(0, reqParams, pos);// pos + 4
		pos += 4;
		ConvertUtil.IntToByte(privateKey.getSize(), reqParams, pos);
		pos += 4;
		System.arraycopy(privateKey.getRefFormatBytes(), 0, reqParams, pos,
				privateKey.getSize());
		pos += privateKey.getSize();
		ConvertUtil.IntToByte(inData.length, reqParams, pos);
		pos += 4;
		System.arraycopy(inData, 0, reqParams, pos, inData.length);

		NetCommunication net = new NetCommunication();
		int command = GlobalData.SWC_RSA_PRI_KEY_OPT;

		flag = net.socketCommunication(command, reqParams, false);
		if (!flag) {
			log.log(Level.SEVERE, "socketComminication");
			return null;
		}
		int len = ConvertUtil.ByteToInt(net.getResParams(0, 4));
		byte[] dataOutput = net.getResParams(4, len);
		return dataOutput;
	}

	/**
	 * Generates a pair on the device and returns both halves to the caller. Each half's class is
	 * chosen by matching its byte length against the plain and extended ref sizes, checking the
	 * plain form first. A length that matches neither, or a failed request, yields null.
	 */
	public RSAKeyPair genExternalKeyPair_RSA(int keyBits)
			throws P11ConnectException {
		ByteKeyPair swKeyPair = genExternalKeyPair(GlobalData.SGD_RSA, keyBits);
		if (swKeyPair == null) {
			return null;
		}

		int reqLen = swKeyPair.getPublicKey().length;

		IRSAPublicKey pubKey = null;
		if (reqLen == (new RSArefPublicKey()).getSize()) {
			pubKey = new RSArefPublicKey();
		} else if (reqLen == (new ExRSArefPublicKey()).getSize()) {
			pubKey = new ExRSArefPublicKey();
		} else {
			log.log(Level.SEVERE, "length error");
			return null;
		}

		pubKey.parse(swKeyPair.getPublicKey());

		reqLen = swKeyPair.getPrivateKey().length;
		IRSAPrivateKey priKey = null;
		if (reqLen == (new RSArefPrivateKey()).getSize()) {
			priKey = new RSArefPrivateKey();
		} else if (reqLen == (new ExRSArefPrivateKey()).getSize()) {
			priKey = new ExRSArefPrivateKey();
		} else {
			log.log(Level.SEVERE, "length error");
			return null;
		}

		priKey.parse(swKeyPair.getPrivateKey());

		RSAKeyPair keyPair = new RSAKeyPair(priKey, pubKey);

		return keyPair;

	}

	/**
	 * Requests an SM2 pair; each half must match its fixed SM2ref size exactly, or the method logs
	 * the length and returns null.
	 */
	public SM2refKeyPair genExternalKeyPair_ECC(int keyBits)
			throws P11ConnectException {
		ByteKeyPair swKeyPair = genExternalKeyPair(GlobalData.SGD_SM2, keyBits);
		if (swKeyPair == null) {
			return null;
		}
		int reqLen = swKeyPair.getPublicKey().length;

		if (reqLen != SM2refPublicKey.getSize()) {
			log.log(Level.SEVERE, "ecc public key length error : length = "
					+ reqLen);
			return null;
		}

		SM2refPublicKey publicKey = new SM2refPublicKey();
		publicKey.parse(swKeyPair.getPublicKey());

		reqLen = swKeyPair.getPrivateKey().length;

		if (reqLen != SM2refPrivateKey.getSize()) {
			log.log(Level.SEVERE, "ecc private key length error : length = "
					+ reqLen);
			return null;
		}

		SM2refPrivateKey privateKey = new SM2refPrivateKey();
		privateKey.parse(swKeyPair.getPrivateKey());

		SM2refKeyPair keyPair = new SM2refKeyPair(publicKey, privateKey);

		return keyPair;

	}

	/**
	 * The request is the algorithm code and the key bits. The response holds two length-prefixed
	 * blobs in order: public length, public key, private length, private key. With a public length
	 * P, the private length is read at 4 + P and the private key at 8 + P.
	 */
	private ByteKeyPair genExternalKeyPair(int type, int keyBits)
			throws P11ConnectException {
		byte[] reqParams = new byte[8];
		int index = 0;

		ConvertUtil.IntToByte(type, reqParams, index);
		index += 4;
		ConvertUtil.IntToByte(keyBits, reqParams, index);
		index += 4;

		NetCommunication net = new NetCommunication();
		int command = GlobalData.SWC_GEN_KEY_PAIR;

		long t1 = System.currentTimeMillis();
		boolean result = net.socketCommunication(command, reqParams, false);
		Debug.println(Debug.DEBUG, "Time : " + (System.currentTimeMillis() - t1));

		if (!result) {
			log.log(Level.SEVERE, "socketComminication error");
			return null;
		}
		byte[] buffer = net.getResParams(0, 4);
		if (buffer == null) {
			log.log(Level.SEVERE, "getResParams null");
			return null;
		}

		int pubLen = ConvertUtil.ByteToInt(buffer);
		byte[] publicKey = net.getResParams(4, pubLen);

		buffer = net.getResParams(4 + pubLen, 4);
		if (buffer == null) {
			log.log(Level.SEVERE, "getResParams null");
			return null;
		}

		int priLen = ConvertUtil.ByteToInt(buffer);
		byte[] privateKey = net.getResParams(4 + 4 + pubLen, priLen);

		return new ByteKeyPair(publicKey, privateKey);
	}

	/**
	 * Inputs longer than GlobalData.ECCref_MAX_CIPHER_LEN give null. The request is a zero word,
	 * algId, a zero word, the public key size, the key bytes, the input length and the input. The
	 * response must be exactly SM2refCipher.getSize() bytes to be parsed into a cipher; any other
	 * length is logged and gives null.
	 */
	public SM2refCipher externalPublicKeyEncryption_ECC(
			SM2refPublicKey publicKey, byte[] inData, int algId)
			throws P11ConnectException {
		if (inData.length > GlobalData.ECCref_MAX_CIPHER_LEN) {
			log.log(Level.SEVERE, "inData length too long : length = "
					+ inData.length);
			return null;
		}
		boolean flag = false;
		byte[] reqParams = new byte[20 + inData.length
				+ SM2refPublicKey.getSize()];
		int pos = 0;

		ConvertUtil.IntToByte(0, reqParams, pos);
		pos += 4;
		ConvertUtil.IntToByte(algId, reqParams, pos); // 加密算法
		pos += 4;
		ConvertUtil.IntToByte(0, reqParams, pos);
		pos += 4;
		ConvertUtil.IntToByte(SM2refPublicKey.getSize(), reqParams, pos);
		pos += 4;
		System.arraycopy(publicKey.getRefFormatBytes(), 0, reqParams, pos,
				SM2refPublicKey.getSize());
		pos += SM2refPublicKey.getSize();
		ConvertUtil.IntToByte(inData.length, reqParams, pos);
		pos += 4;
		System.arraycopy(inData, 0, reqParams, pos, inData.length);

		NetCommunication net = new NetCommunication();
		int command = GlobalData.SWC_ECC_ENCRYPT;

		flag = net.socketCommunication(command, reqParams, false);
		if (!flag) {
			log.log(Level.SEVERE, "socketComminication");
			return null;
		}
		int len = ConvertUtil.ByteToInt(net.getResParams(0, 4));
		if (len != SM2refCipher.getSize()) {
			log.log(Level.SEVERE, "cipher length error : length = " + len);
			return null;
		}
		byte[] dataOutput = net.getResParams(4, len);
		SM2refCipher cipher = new SM2refCipher();
		cipher.parse(dataOutput);

		return cipher;
	}

	/**
	 * Sends the same encrypt command with a stored key: keyIndex and algId, then two zero words in
	 * place of the key size and key, then the input length and the input. The response must match
	 * SM2refCipher.getSize() as in the external form.
	 */
	public SM2refCipher internalPublicKeyEncryption_ECC(int keyIndex,
			byte[] inData, int algId) throws P11ConnectException {
		if (inData.length > GlobalData.ECCref_MAX_CIPHER_LEN) {
			log.log(Level.SEVERE, "inData length too long : length = "
					+ inData.length);
			return null;
		}

		boolean flag = false;
		byte[] reqParams = new byte[20 + inData.length
				+ SM2refPublicKey.getSize()];
		int pos = 0;

		ConvertUtil.IntToByte(keyIndex, reqParams, pos); // 公钥索引
		pos += 4;
		ConvertUtil.IntToByte(algId, reqParams, pos); // 加密算法
		pos += 4;
		ConvertUtil.IntToByte(0, reqParams, pos);
		pos += 4;
		ConvertUtil.IntToByte(0, reqParams, pos); // len
		pos += 4;
		ConvertUtil.IntToByte(inData.length, reqParams, pos);
		pos += 4;
		System.arraycopy(inData, 0, reqParams, pos, inData.length);

		NetCommunication net = new NetCommunication();
		int command = GlobalData.SWC_ECC_ENCRYPT;

		flag = net.socketCommunication(command, reqParams, false);
		if (!flag) {
			log.log(Level.SEVERE, "socketComminication");
			return null;
		}
		int len = ConvertUtil.ByteToInt(net.getResParams(0, 4));
		if (len != SM2refCipher.getSize()) {
			log.log(Level.SEVERE, "cipher length error : length = " + len);
			return null;
		}
		byte[] dataOutput = net.getResParams(4, len);
		SM2refCipher cipher = new SM2refCipher();
		cipher.parse(dataOutput);

		return cipher;
	}

	/**
	 * Serializes the cipher with toBytes and sends a zero word, algId, a zero word, the private
	 * key size and bytes, then the cipher length and bytes. The plaintext is returned as raw
	 * bytes, with no check against an expected size.
	 */
	public byte[] externalPrivateKeyDecryption_ECC(SM2refPrivateKey privateKey,
			SM2refCipher cipher, int algId) throws P11ConnectException {

		byte[] inData = cipher.toBytes();

		boolean flag = false;
		byte[] reqParams = new byte[20 + inData.length
				+ SM2refPrivateKey.getSize()];
		int pos = 0;

		ConvertUtil.IntToByte(0, reqParams, pos);
		pos += 4;
		ConvertUtil.IntToByte(algId, reqParams, pos); // 加密算法
		pos += 4;
		ConvertUtil.IntToByte(0, reqParams, pos);
		pos += 4;
		ConvertUtil.IntToByte(SM2refPrivateKey.getSize(), reqParams, pos);
		pos += 4;
		System.arraycopy(privateKey.getRefFormatBytes(), 0, reqParams, pos,
				SM2refPrivateKey.getSize());
		pos += SM2refPrivateKey.getSize();
		ConvertUtil.IntToByte(inData.length, reqParams, pos);
		pos += 4;
		System.arraycopy(inData, 0, reqParams, pos, inData.length);

		NetCommunication net = new NetCommunication();
		int command = GlobalData.SWC_ECC_DECRYPT;

		flag = net.socketCommunication(command, reqParams, false);
		if (!flag) {
			log.log(Level.SEVERE, "socketComminication");
			return null;
		}
		int len = ConvertUtil.ByteToInt(net.getResParams(0, 4));
		byte[] dataOutput = net.getResParams(4, len);
		return dataOutput;
	}

	/**
	 * Stored-key form of externalPrivateKeyDecryption_ECC: keyIndex and algId, two zero words and
	 * no key, then the serialized cipher length and bytes, 20 + cipher length bytes in all.
	 */
	public byte[] internalPrivateKeyDecryption_ECC(int keyIndex,
			SM2refCipher cipher, int algId) throws P11ConnectException {
		byte[] inData = cipher.toBytes();

		boolean flag = false;
		byte[] reqParams = new byte[20 + inData.length];
		int pos = 0;

		ConvertUtil.IntToByte(keyIndex, reqParams, pos);
		pos += 4;
		ConvertUtil.IntToByte(algId, reqParams, pos); // 加密算法
		pos += 4;
		ConvertUtil.IntToByte(0, reqParams, pos);
		pos += 4;
		ConvertUtil.IntToByte(0, reqParams, pos); // len
		pos += 4;
		ConvertUtil.IntToByte(inData.length, reqParams, pos);
		pos += 4;
		System.arraycopy(inData, 0, reqParams, pos, inData.length);

		NetCommunication net = new NetCommunication();
		int command = GlobalData.SWC_ECC_DECRYPT;

		flag = net.socketCommunication(command, reqParams, false);
		if (!flag) {
			log.log(Level.SEVERE, "socketComminication");
			return null;
		}
		int len = ConvertUtil.ByteToInt(net.getResParams(0, 4));
		byte[] dataOutput = net.getResParams(4, len);
		return dataOutput;
	}

	/**
	 * The input must be exactly GlobalData.ECCref_MAX_LEN bytes, and any other length gives null.
	 * The request has six 4-byte fields around three blobs: zero, SGD_SM2_1, zero, key size, key,
	 * input length, input, signature size, signature, hence 24 plus the three blob sizes. The
	 * result is the string "true" on success, "false" when the return value is -1, and null for
	 * other failures.
	 */
	public String externalPublicKeyVerify_ECC(SM2refPublicKey publicKey,
			SM2refSignature signature, byte[] inData)
			throws P11ConnectException {
		if (inData.length != GlobalData.ECCref_MAX_LEN) {
			log.log(Level.SEVERE,
					"inData length only support 32 byte : length = "
							+ inData.length);
			return null;
		}

		boolean flag = false;
		byte[] reqParams = new byte[24 + inData.length
				+ SM2refPublicKey.getSize() + SM2refSignature.getSize()];
		int pos = 0;

		ConvertUtil.IntToByte(0, reqParams, pos);
		pos += 4;
		ConvertUtil.IntToByte(GlobalData.SGD_SM2_1, reqParams, pos); // 签名算法
		pos += 4;
		ConvertUtil.IntToByte(0, reqParams, pos);
		pos += 4;
		ConvertUtil.IntToByte(SM2refPublicKey.getSize(), reqParams, pos);
		pos += 4;
		System.arraycopy(publicKey.getRefFormatBytes(), 0, reqParams, pos,
				SM2refPublicKey.getSize());
		pos += SM2refPublicKey.getSize();

		ConvertUtil.IntToByte(inData.length, reqParams, pos);
		pos += 4;
		System.arraycopy(inData, 0, reqParams, pos, inData.length);

		pos += inData.length;
		ConvertUtil.IntToByte(SM2refSignature.getSize(), reqParams, pos);
		pos += 4;
		System.arraycopy(signature.toBytes(), 0, reqParams, pos,
				SM2refSignature.getSize());

		NetCommunication net = new NetCommunication();
		int command = GlobalData.SWC_ECC_VERIFY;
		flag = net.socketCommunication(command, reqParams, false);
		if (!flag) {
			// A return value of -1 is treated as a rejected signature rather than a transport
			// fault, so it yields "false" without logging.
			if (net.getReturenValue() == -1) {
				return "false";
			}

			log.log(Level.SEVERE, "socketComminication");
			return null;
		}
		return "true";
	}

	/**
	 * Stored-key form of the verifier. Here the input only needs to be no longer than
	 * GlobalData.ECCref_MAX_LEN, while the external form demands that exact length. The key size
	 * field is zero and no key follows, and the "true", "false" and null outcomes are the same.
	 */
	public String internalPublicKeyVerify_ECC(int keyIndex,
			SM2refSignature signature, byte[] inData)
			throws P11ConnectException {
		if (inData.length > GlobalData.ECCref_MAX_LEN) {
			log.log(Level.SEVERE,
					"inData length only support 32 byte : length = "
							+ inData.length);
			return null;
		}
		boolean flag = false;
		byte[] reqParams = new byte[24 + SM2refSignature.getSize()
				+ inData.length];
		int pos = 0;

		ConvertUtil.IntToByte(keyIndex, reqParams, pos); // 公钥索引
		pos += 4;
		ConvertUtil.IntToByte(GlobalData.SGD_SM2_1, reqParams, pos); // 签名算法
		pos += 4;
		ConvertUtil.IntToByte(0, reqParams, pos);
		pos += 4;
		ConvertUtil.IntToByte(0, reqParams, pos);
		pos += 4;
		ConvertUtil.IntToByte(inData.length, reqParams, pos);
		pos += 4;
		System.arraycopy(inData, 0, reqParams, pos, inData.length);
		pos += inData.length;
		ConvertUtil.IntToByte(SM2refSignature.getSize(), reqParams, pos);
		pos += 4;
		System.arraycopy(signature.toBytes(), 0, reqParams, pos,
				SM2refSignature.getSize());

		NetCommunication net = new NetCommunication();
		int command = GlobalData.SWC_ECC_VERIFY;
		flag = net.socketCommunication(command, reqParams, false);
		if (!flag) {
			if (net.getReturenValue() == -1) {
				return "false";
			}
			log.log(Level.SEVERE, "socketComminication");
			return null;
		}
		return "true";
	}

	/**
	 * Inputs longer than GlobalData.ECCref_MAX_LEN give null. The request is zero, SGD_SM2_1,
	 * zero, the private key size and bytes, the input length and the input. The signature comes
	 * back as raw length-prefixed bytes, not as an SM2refSignature.
	 */
	public byte[] externalPrivateKeySign_ECC(SM2refPrivateKey privateKey,
			byte[] inData) throws P11ConnectException {
		if (inData.length > GlobalData.ECCref_MAX_LEN) {
			log.log(Level.SEVERE,
					"inData length only support 32 byte : length = "
							+ inData.length);
			return null;
		}
		boolean flag = false;
		byte[] reqParams = new byte[20 + inData.length
				+ SM2refPrivateKey.getSize()];
		int pos = 0;

		ConvertUtil.IntToByte(0, reqParams, pos);
		pos += 4;
		ConvertUtil.IntToByte(GlobalData.SGD_SM2_1, reqParams, pos); // 签名算法
		pos += 4;
		ConvertUtil.IntToByte(0, reqParams, pos);
		pos += 4;
		ConvertUtil.IntToByte(SM2refPrivateKey.getSize(), reqParams, pos);
		pos += 4;
		System.arraycopy(privateKey.getRefFormatBytes(), 0, reqParams, pos,
				SM2refPrivateKey.getSize());
		pos += SM2refPrivateKey.getSize();
		ConvertUtil.IntToByte(inData.length, reqParams, pos);
		pos += 4;
		System.arraycopy(inData, 0, reqParams, pos, inData.length);

		NetCommunication net = new NetCommunication();
		int command = GlobalData.SWC_ECC_SIGN;
		flag = net.socketCommunication(command, reqParams, false);
		if (!flag) {
			log.log(Level.SEVERE, "socketComminication");
			return null;
		}
		int len = ConvertUtil.ByteToInt(net.getResParams(0, 4));
		byte[] dataOutput = net.getResParams(4, len);
		return dataOutput;
	}

	/**
	 * Stored-key signing: keyIndex, SGD_SM2_1, two zero words and no key, then the input length
	 * and the input, 20 + inData.length bytes; a 32-byte input gives 52.
	 */
	public byte[] internalPrivateKeySign_ECC(int keyIndex, byte[] inData)
			throws P11ConnectException {
		if (inData.length > GlobalData.ECCref_MAX_LEN) {
			log.log(Level.SEVERE,
					"inData length only support 32 byte : length = "
							+ inData.length);
			return null;
		}
		boolean flag = false;
		byte[] reqParams = new byte[20 + inData.length];
		int pos = 0;

		ConvertUtil.IntToByte(keyIndex, reqParams, pos);
		pos += 4;
		ConvertUtil.IntToByte(GlobalData.SGD_SM2_1, reqParams, pos); // 签名算法
		pos += 4;
		ConvertUtil.IntToByte(0, reqParams, pos);
		pos += 4;
		ConvertUtil.IntToByte(0, reqParams, pos);
		pos += 4;
		ConvertUtil.IntToByte(inData.length, reqParams, pos);
		pos += 4;
		System.arraycopy(inData, 0, reqParams, pos, inData.length);

		NetCommunication net = new NetCommunication();
		int command = GlobalData.SWC_ECC_SIGN;
		flag = net.socketCommunication(command, reqParams, false);
		if (!flag) {
			log.log(Level.SEVERE, "socketComminication");
			return null;
		}
		int len = ConvertUtil.ByteToInt(net.getResParams(0, 4));
		byte[] dataOutput = net.getResParams(4, len);
		return dataOutput;
	}
}
