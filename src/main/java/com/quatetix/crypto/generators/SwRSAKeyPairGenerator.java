/*
 * Produces RSA key pairs through a hardware security module while keeping Bouncy Castle's
 * RSAKeyPairGenerator interface. init passes the parameters to the superclass and keeps them for
 * generateKeyPair, which reads the strength. At 65536 or above, the upper bits name a signing key
 * pair stored in the device, and only the public modulus and exponent are read back. Below that,
 * the device generates a new pair of that bit length and every private CRT component is copied
 * out. Both halves of each pair carry the key index, which is zero for generated keys.
 */
package com.quatetix.crypto.generators;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import com.quatetix.crypto.params.SwRSAKeyParameters;
import com.quatetix.crypto.params.SwRSAPrivateCrtKeyParameters;
import com.quatetix.hsm.api.HSMDevice;
import com.quatetix.hsm.exception.SwRuntimeException;
import com.quatetix.hsm.global.GlobalData;
import com.quatetix.hsm.global.IRSAPrivateKey;
import com.quatetix.hsm.global.IRSAPublicKey;
import com.quatetix.hsm.global.RSAKeyPair;
import com.quatetix.util.BigIntegerUitl;
import com.quatetix.util.Debug;

import java.math.BigInteger;

/**
 * an RSA key pair generator.
 */
public class SwRSAKeyPairGenerator
    extends RSAKeyPairGenerator
{
    private RSAKeyGenerationParameters param;
    
    public SwRSAKeyPairGenerator()
    {
    }

    /**
     * Generate an RSA key pair, or look up an internal one when the strength encodes a key index.
     */    
    public AsymmetricCipherKeyPair generateKeyPair() {
    	int strength = param.getStrength();
        HSMDevice device = null;
        try {
        	device = HSMDevice.getInstance();
        } catch (Exception e) {
        	throw new SwRuntimeException(e.getMessage());
        }
        // For example, strength 5 << 16 = 327680 selects key index 5, and the lookup always asks
        // for the signing-usage key.
        if (strength >= 65536) {	//内部密钥(签名)
            int keyType = GlobalData.RSA_USAGE_SIGN;
            int keyIndex = strength >> 16;
            Debug.println(Debug.INFO, "生成内部密钥 : KeyIndex " + keyIndex);
            BigInteger e = null;
            BigInteger n = null;
            try {
            	IRSAPublicKey publicKey = device.getRSAPublicKey(keyIndex, keyType);
            	e = BigIntegerUitl.toPositiveInteger(publicKey.getE());
            	n = BigIntegerUitl.toPositiveInteger(publicKey.getN());
            } catch (Exception ex) {
	        	throw new SwRuntimeException(ex.getMessage());
            }
            
            BigInteger d = null;
            BigInteger p1 = null;
            BigInteger p2 = null;
            BigInteger q1 = null;
            BigInteger q2 = null;
            BigInteger coef = null;

            // the private key stays in the device; d carries the key index and the CRT values are fillers
            d = new BigInteger("" + keyIndex);
            // These constants are the same for every internal key, whatever n and e the device
            // returns.
            p1 = new BigInteger("233563654cf386303bf992e36d247c426a49582bce1176ef0141e07ca5cebe36f1bfd17168d93bebe4f793f138426f25271111bbbde41b26ae5b0e08ad34e29d".getBytes());
            p2 = new BigInteger("2efc3edef58e42763465786a4249c9ed74edf7121cb76198c840f5c47f60ce5e420ef1a99e6ca5eaa643059dec32db231225e58aafeaaf00972ddbbee0799ed9".getBytes());
            q1 = new BigInteger("567770b31f3ca54498ce0e4f150a97b2f51ec65e2c9140fb9032dfa0f14223965d34993dfcccdee4eb2eaa46647e1a0dd769d6282d46dff04ca4cac482effe71".getBytes());
            q2 = new BigInteger("2a56191b994dacb8a275c2e594d14f1cda5e3955324f2d8fcdca7ab5d093108961e7fbe304e44eb8f838b247f37aaf6f343169974e6a8b1277b6b3867f2744d9".getBytes());
            coef = new BigInteger("750602341519eb77e4311c9e91a31c5677d3b6e88d8be594436b110573afc8a5e4e4957495ad88624958ff732f97f0d71a37cd64abbf260ff9907a0c68c027f4".getBytes());

            // Both halves carry keyIndex together with the n and e read from the device.
            return new AsymmetricCipherKeyPair(
                    new SwRSAKeyParameters(keyIndex, false, n, e),
                    new SwRSAPrivateCrtKeyParameters(keyIndex, n, e, d, p1, p2, q1, q2, coef));          
        } else {	//外部密钥
            // External key: the device generates the pair at the requested bit length, and a
            // device error becomes SwRuntimeException.
            RSAKeyPair keyPair = null;
            try {
            	keyPair = device.genRSAKeyPair(strength);
            } catch (Exception e) {
            	throw new SwRuntimeException(e.getMessage());
            }
            
	        Debug.println(Debug.INFO, "生成外部密钥 : KeyBits " + strength);
            BigInteger e = null;
            BigInteger n = null;
            BigInteger d = null;
            BigInteger p1 = null;
            BigInteger p2 = null;
            BigInteger q1 = null;
            BigInteger q2 = null;
            BigInteger coef = null;
            
            // All values, public ones included, are taken from the private-key record and
            // converted with toPositiveInteger.
            IRSAPrivateKey privateKey = keyPair.getPrivateKey();
            e = BigIntegerUitl.toPositiveInteger(privateKey.getE());
            n = BigIntegerUitl.toPositiveInteger(privateKey.getN());
            d = BigIntegerUitl.toPositiveInteger(privateKey.getD());
            p1 = BigIntegerUitl.toPositiveInteger(privateKey.getP1());
            p2 = BigIntegerUitl.toPositiveInteger(privateKey.getP2());
            q1 = BigIntegerUitl.toPositiveInteger(privateKey.getQ1());
            q2 = BigIntegerUitl.toPositiveInteger(privateKey.getQ2());
            coef = BigIntegerUitl.toPositiveInteger(privateKey.getCoef());

            // Index 0 here, against keyIndex in the internal branch, is what tells the two kinds
            // of pair apart.
            return new AsymmetricCipherKeyPair(
                    new SwRSAKeyParameters(0, false, n, e),
                    new SwRSAPrivateCrtKeyParameters(0, n, e, d, p1, p2, q1, q2, coef));        	
        }        
    }

    /**
     * The superclass receives the parameters as well so that its own state is set. The cast
     * requires RSAKeyGenerationParameters, and this class keeps its own reference for reading the
     * strength.
     */
    public void init(KeyGenerationParameters param) {
        super.init(param);        
        this.param = (RSAKeyGenerationParameters)param;
    }
}
