/*
 * Produces SM2 key pairs through a hardware security module for Bouncy Castle's
 * AsymmetricCipherKeyPairGenerator interface. init must store SM2KeyGenerationParameters before
 * generateKeyPair runs, and the strength then chooses the mode. At 65536 or above, the upper bits
 * name a key already stored in the device; below that, the strength is a bit length for a fresh
 * pair generated by the device. Both halves of each pair carry the key index, which is zero for
 * generated keys, and the SM2 engines test it to choose between device-held and raw-key
 * operations.
 */
package com.quatetix.crypto.generators;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.AsymmetricCipherKeyPairGenerator;
import org.bouncycastle.crypto.KeyGenerationParameters;
import com.quatetix.crypto.params.SM2KeyGenerationParameters;
import com.quatetix.crypto.params.SM2PrivateKeyParameters;
import com.quatetix.crypto.params.SM2PublicKeyParameters;
import com.quatetix.hsm.api.HSMDevice;
import com.quatetix.hsm.exception.SwRuntimeException;
import com.quatetix.hsm.global.SM2refKeyPair;
import com.quatetix.hsm.global.SM2refPrivateKey;
import com.quatetix.hsm.global.SM2refPublicKey;
import com.quatetix.util.BigIntegerUitl;
import com.quatetix.util.Debug;

import java.math.BigInteger;

/**
 * a SM2 key pair generator.
 */
public class SM2KeyPairGenerator
         implements AsymmetricCipherKeyPairGenerator
{
    private         SM2KeyGenerationParameters param;
    
    public SM2KeyPairGenerator()
    {
    }

    /**
     * Generate an SM2 key pair, or look up an internal one when the strength encodes a key index.
     */    
    public AsymmetricCipherKeyPair generateKeyPair()
    {
    	int strength = param.getStrength();
        HSMDevice device = null;
        try {
        	device = HSMDevice.getInstance();
         } catch (Exception e) {
        	throw new SwRuntimeException(e.getMessage());
        }
        
        // Internal key: strength 3 << 16 = 196608 gives keyIndex 3, and only the public point is
        // read from the device.
        if (strength >= 65536) {
            int keyType = 2;
            int keyIndex = strength >> 16;
            Debug.println(Debug.DEBUG, "生成内部密钥 : KeyIndex " + keyIndex);
            int bits = 0;
            BigInteger x = null;
            BigInteger y = null;
            try {
            	SM2refPublicKey publicKey = device.getSM2PublicKey(keyIndex, keyType);
            	bits = publicKey.getBits();
            	x = BigIntegerUitl.toPositiveInteger(publicKey.getX());
            	y = BigIntegerUitl.toPositiveInteger(publicKey.getY());
            } catch (Exception e) {
	        	throw new SwRuntimeException(e.getMessage());
            }
            
            // The private half holds the index itself as d, because no private scalar is read from
            // the device in this branch.
            BigInteger d = null;
            d = new BigInteger("" + keyIndex);	
            return new AsymmetricCipherKeyPair(
                    new SM2PublicKeyParameters(keyIndex, bits, x, y),
                    new SM2PrivateKeyParameters(keyIndex, bits, d));          
        } else {
        	// External key: the device generates a fresh pair from the strength. Every value is
        	// copied out as a positive integer with index 0, so the engines later send them to the
        	// device as raw keys.
        	SM2refKeyPair keyPair = null;
        	try {
        		keyPair = device.genSM2KeyPair(strength);
        	} catch (Exception e) {
        		throw new SwRuntimeException(e.getMessage());
        	}      	
            BigInteger d = null;
            BigInteger x = null;
            BigInteger y = null;           
            SM2refPrivateKey privateKey = keyPair.getPrivateKey();
            d = BigIntegerUitl.toPositiveInteger(privateKey.getD());
            SM2refPublicKey publicKey = keyPair.getPublicKey();
            x = BigIntegerUitl.toPositiveInteger(publicKey.getX());
            y = BigIntegerUitl.toPositiveInteger(publicKey.getY());
            int bits = publicKey.getBits();
	        Debug.println(Debug.DEBUG, "生成外部密钥 : KeyBits " + strength);
            return new AsymmetricCipherKeyPair(
                    new SM2PublicKeyParameters(0, bits, x, y),
                    new SM2PrivateKeyParameters(0, bits, d));            
        }        
    }
    
    /**
     * Casts the parameters, so anything other than SM2KeyGenerationParameters throws
     * ClassCastException. Calling generateKeyPair before init throws NullPointerException on
     * param.
     */
    public void init(
    	KeyGenerationParameters param)
    {
        this.param = (SM2KeyGenerationParameters)param;
    }
}
