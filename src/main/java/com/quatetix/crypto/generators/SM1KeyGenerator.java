package com.quatetix.crypto.generators;

import org.bouncycastle.crypto.CipherKeyGenerator;
import org.bouncycastle.crypto.KeyGenerationParameters;

import java.util.Arrays;

/**
 * An SM1 key generator.
 */
public class SM1KeyGenerator
    extends CipherKeyGenerator
{
    /**
     * Initialise the SM1 key generator. A random algorithm named "SM1Key<n>"
     * selects the internal key with index n.
     *
     * @param param the parameters to be used for key generation
     */
    public void init(
        KeyGenerationParameters param)
    {
        super.init(param);

        this.random = param.getRandom();
        this.strength = param.getStrength();
        
        // For example, "SM1Key3" sets strength to 3 << 16 = 196608. A suffix that is not a number
        // is ignored, and the given strength stays.
        String name = random.getAlgorithm();
        String head = "SM1Key";
        if (name.startsWith(head)) {
        	try {
				strength = Integer.parseInt(name.substring(head.length())) << 16;
			} catch (Exception e) {
			}			
        }
        
        // Only 128 or an encoded index from 1 to 100 passes, because 65536 is 1 << 16 and 6553600
        // is 100 << 16.
        if (strength != 128 && (strength < 65536 || strength > 6553600)) {
            throw new IllegalArgumentException(
                    "SM1 key must be 128 bits long or internal key.");
        }       	
    }

    /**
     * Generate a key; for an internal key the last byte holds the key index.
     * 
     * @return a byte array containing the key value.
     */
	public byte[] generateKey() {
		byte[] newKey = new byte[16];
		// For an external key, 16 random bytes are drawn, and drawn again while the first 15
		// (strength / 8 - 1) all match head.
		if (strength < 65536) {
			boolean flag = true;	    
			byte[] head = new byte[strength / 8 - 1];
			do {			
				random.nextBytes(newKey);
				byte tmp[] = new byte[head.length];
			    System.arraycopy(newKey, 0, tmp, 0, tmp.length);				
			    if (!Arrays.equals(head, tmp)) {
			        flag = false;
			    }
			} while (flag);			
		} else {
		    // For an internal key, only the last byte is set, and it holds the index; for example,
		    // 196608 gives 3.
		    newKey[15] = (byte)(strength >> 16);
		}
		return newKey;
	}
}
