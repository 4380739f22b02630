/*
 * Signs and verifies SM2 signatures on a hardware security module, with init storing the key and
 * mode before either call. sign requires a private key and returns r followed by s in a
 * fixed-width buffer. veryfiy requires a public key and splits a signature in that same layout
 * back into r and s. In both, a key index of zero sends the raw key values to the device, and a
 * nonzero index names a key stored inside it. Device failures become SwRuntimeException carrying
 * the original message, after diagnostic output.
 */
package com.quatetix.crypto.engines;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import com.quatetix.crypto.params.SM2PrivateKeyParameters;
import com.quatetix.crypto.params.SM2PublicKeyParameters;
import com.quatetix.crypto.params.SwSM2KeyParams;
import com.quatetix.hsm.api.HSMDevice;
import com.quatetix.hsm.exception.SwRuntimeException;
import com.quatetix.hsm.global.GlobalData;
import com.quatetix.hsm.global.SM2refPrivateKey;
import com.quatetix.hsm.global.SM2refPublicKey;
import com.quatetix.hsm.global.SM2refSignature;
import com.quatetix.util.BigIntegerUitl;
import com.quatetix.util.Debug;
import com.quatetix.util.PrintUtil;

/**
 * this does SM2 signature.  
 */
public class SM2SignEngine {

	/**
	 * Reported only by the size getters. sign and veryfiy size their buffers from
	 * SM2refSignature.getSize() and GlobalData.ECCref_MAX_LEN instead.
	 */
	private static final int SIGNATURE_LENGTH = 247;
	private SwSM2KeyParams key;
	private boolean forSign;
	
	/**
	 * Unwraps ParametersWithRandom and keeps only the key. forSign affects nothing but the two
	 * size getters.
	 */
	public void init(boolean forSign, CipherParameters param) {
		if (param instanceof ParametersWithRandom) {
			ParametersWithRandom rParam = (ParametersWithRandom) param;
			key = (SwSM2KeyParams) rParam.getParameters();
		} else {
			key = (SwSM2KeyParams) param;
		}
		this.forSign = forSign;
	}

	/**
	 * When signing, the input size is the key's bit length in bytes, so 256 bits gives 32. This
	 * reads key, so calling it before init throws NullPointerException.
	 */
	public int getInputBlockSize() {
		if (forSign) {
			return key.getBits() / 8;
		}
		return SIGNATURE_LENGTH;		
	}

	/**
	 * Verification yields a single yes/no result, reported as a size of 1.
	 */
	public int getOutputBlockSize() {
		if (forSign)  {
			return SIGNATURE_LENGTH;
		} 
		return 1;
	}
	
	public byte[] sign(byte[] in, int inOff, int inLen) {
		if (key == null) {
			throw new IllegalStateException("SM2 sign engine not initialised");
		}		
		SM2refSignature signature = null;
        int keyIndex = 0;
	    HSMDevice device;
	    try {
	    	device = HSMDevice.getInstance();
	    } catch (Exception e) {
	    	throw new SwRuntimeException(e.getMessage());
	    }
	    // sign always casts to a private key, so initialising with a public key makes this throw
	    // ClassCastException.
	    SM2PrivateKeyParameters keyParam = (SM2PrivateKeyParameters) key;
	    keyIndex = keyParam.getKeyIndex();
		// Index zero converts d to 32 unsigned bytes and passes it with the data. Otherwise the
		// device signs with the key it stores at that index.
		if (keyIndex == 0) {
	        byte d[] = BigIntegerUitl.asUnsigned32ByteArray(keyParam.getD());
			SM2refPrivateKey privateKey = new SM2refPrivateKey(d);
			Debug.println(Debug.DEBUG, "private key info");
			try {
				signature = device.sm2Sign(privateKey, in);
			} catch (Exception e) {
				Debug.println(Debug.ERROR, "sm2Sign error");
				System.err.println("data input");
				System.err.println(PrintUtil.toHexString(in));
				throw new SwRuntimeException(e.getMessage());
			}
		} else {
		    try {
				signature =	device.sm2Sign(keyIndex, in);
			} catch (Exception e) {
				Debug.println(Debug.ERROR, "sm2Sign error");
				System.err.println("keyIndex = " + keyIndex);
				System.err.println("data input");
				System.err.println(PrintUtil.toHexString(in));
				throw new SwRuntimeException(e.getMessage());
			}
		}
		Debug.println(Debug.DEBUG, "sign signature value info");
		// r fills the first ECCref_MAX_LEN bytes and s the next ECCref_MAX_LEN. getSize() must be
		// at least twice that length, or the copies throw.
		byte buffer[] = new byte[SM2refSignature.getSize()];
		System.arraycopy(signature.getR(), 0, buffer, 0, GlobalData.ECCref_MAX_LEN);
		System.arraycopy(signature.getS(), 0, buffer, GlobalData.ECCref_MAX_LEN, GlobalData.ECCref_MAX_LEN);	    
		return buffer;
	}

	/**
	 * Expects sigBytes in the layout sign produces, read from index 0: r in the first
	 * ECCref_MAX_LEN bytes and s in the next. A shorter array throws from arraycopy.
	 */
	public boolean veryfiy(byte[] in, int inOff, int inLen, byte[] sigBytes, int sigOff, int sigLen) {
		if (key == null) {
			throw new IllegalStateException("SM2 sign engine not initialised");
		}
	    int keyIndex = 0;
	    HSMDevice device;
	    try {
	    	device = HSMDevice.getInstance();
	    } catch (Exception e) {
	    	throw new SwRuntimeException(e.getMessage());
	    }
	    // Verification casts to a public key, so an engine initialised with the private key fails
	    // here with ClassCastException.
	    SM2PublicKeyParameters keyParam = (SM2PublicKeyParameters) key;
	    keyIndex = keyParam.getKeyIndex();
		byte r[] = new byte[GlobalData.ECCref_MAX_LEN];
		System.arraycopy(sigBytes, 0, r, 0, GlobalData.ECCref_MAX_LEN);
		byte s[] = new byte[GlobalData.ECCref_MAX_LEN];
		System.arraycopy(sigBytes, GlobalData.ECCref_MAX_LEN, s, 0, GlobalData.ECCref_MAX_LEN);		
		SM2refSignature signature = new SM2refSignature(r, s);
		Debug.println(Debug.DEBUG, "veryfiy signature value info");
		boolean flag;
		// Index zero sends x and y as 32-byte values; a nonzero index asks the device to verify
		// with its stored key. The device's answer is returned as is, and only device errors raise
		// exceptions.
		if (keyIndex == 0) {	
			byte x[] = BigIntegerUitl.asUnsigned32ByteArray(keyParam.getX());
			byte y[] = BigIntegerUitl.asUnsigned32ByteArray(keyParam.getY());
			SM2refPublicKey publicKey = new SM2refPublicKey(x, y);
			Debug.println(Debug.DEBUG, "public key info");
			try {
				flag = device.sm2Verify(publicKey, signature, in);
			} catch (Exception e) {
				Debug.println(Debug.ERROR, "sm2Verify error");
				System.err.println(publicKey);
				System.err.println(signature);
				System.err.println("data input");
				System.err.println(PrintUtil.toHexString(in));
				throw new SwRuntimeException(e.getMessage());
			}
		} else {
		    try {
				flag = device.sm2Verify(keyIndex, signature, in);
			} catch (Exception e) {
				Debug.println(Debug.ERROR, "sm2Verify error");
				System.err.println("keyIndex = " + keyIndex);
				System.err.println(signature);
				System.err.println("data input");
				System.err.println(PrintUtil.toHexString(in));
				throw new SwRuntimeException(e.getMessage());
			}
		}
		return flag;
	}
}
