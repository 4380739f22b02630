/*
 * Converts the provider's SM2 key objects into engine key parameters, keeping each key's index and
 * fixing the size at BITS for every key.
 */
package com.quatetix.jce.provider;

import org.bouncycastle.crypto.CipherParameters;
import com.quatetix.crypto.params.SM2PrivateKeyParameters;
import com.quatetix.crypto.params.SM2PublicKeyParameters;

public class SM2Util {
   /**
    * JDKSM2Signature also uses this size for EC keys from other providers.
    */
   public static final int BITS = 256;

   public static CipherParameters generatePublicKeyParameter(JCESM2PublicKey key) {
      SM2PublicKeyParameters paramKey = new SM2PublicKeyParameters(key.getKeyIndex(), BITS, key.getW().getAffineX(), key.getW().getAffineY());
      return paramKey;
   }

   public static CipherParameters generatePrivateKeyParameter(JCESM2PrivateKey key) {
      SM2PrivateKeyParameters paramKey = new SM2PrivateKeyParameters(key.getKeyIndex(), BITS, key.getS());
      return paramKey;
   }
}
