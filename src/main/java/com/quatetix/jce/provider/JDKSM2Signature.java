/*
 * Adapts SM2 signing to the JCA SignatureSpi contract: update calls feed a message digest, and
 * sign or verify finishes that digest and passes the raw hash to an SM2SignatureEncoding wrapped
 * around an SM2SignEngine. An init call must come first. It turns the JCA EC key into SM2 key
 * parameters, resets the digest and sets the encoding to sign or verify mode. Each nested subclass
 * fixes one digest and its OID. For SM3, engineSetParameter can register a public key and user ID
 * on the digest.
 */
package com.quatetix.jce.provider;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import com.quatetix.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.teletrust.TeleTrusTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD2Digest;
import org.bouncycastle.crypto.digests.MD4Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.RIPEMD128Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.RIPEMD256Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import com.quatetix.crypto.digests.SM3Digest;
import com.quatetix.crypto.encodings.SM2SignatureEncoding;
import com.quatetix.crypto.engines.SM2SignEngine;
import com.quatetix.crypto.params.SM2PrivateKeyParameters;
import com.quatetix.crypto.params.SM2PublicKeyParameters;
import com.quatetix.jce.exception.NotSupportException;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECPoint;
import java.util.List;

public class JDKSM2Signature extends SignatureSpi {
   /**
    * Holds the message bytes between update calls; doFinal in engineSign or engineVerify consumes
    * them.
    */
   private Digest digest;
   private SM2SignatureEncoding cipher;
   /**
    * DigestInfo algorithm identifier, read only by derEncode; null when built by the two-argument
    * constructor, so derEncode then returns the hash unchanged.
    */
   private AlgorithmIdentifier algId;

   protected JDKSM2Signature(Digest digest, SM2SignatureEncoding cipher) {
      this.digest = digest;
      this.cipher = cipher;
      this.algId = null;
   }

   /**
    * The OID is paired with a DER NULL parameter field, the usual DigestInfo AlgorithmIdentifier
    * shape.
    */
   protected JDKSM2Signature(DERObjectIdentifier objId, Digest digest, SM2SignatureEncoding cipher) {
      this.digest = digest;
      this.cipher = cipher;
      this.algId = new AlgorithmIdentifier(objId, DERNull.INSTANCE);
   }

   protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
      if(!(publicKey instanceof ECPublicKey)) {
         throw new InvalidKeyException("Supplied key (" + this.getType(publicKey) + ") is not a ECPublicKey instance");
      } else {
         CipherParameters param = null;
         // A provider SM2 key keeps its own key index through SM2Util.
         if(publicKey instanceof JCESM2PublicKey) {
            param = SM2Util.generatePublicKeyParameter((JCESM2PublicKey)publicKey);
         } else {
            // another provider's EC key is used as an external SM2 key
            ECPoint w = ((ECPublicKey)publicKey).getW();
            // Index 0 and the 256-bit size are fixed here; only the affine coordinates come from
            // the key.
            param = new SM2PublicKeyParameters(0, SM2Util.BITS, w.getAffineX(), w.getAffineY());
         }

         // Resetting drops bytes hashed before this init, so a re-initialized object starts a new
         // message; false puts the encoding in verify mode.
         this.digest.reset();
         this.cipher.init(false, param);
      }
   }

   protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
      if(!(privateKey instanceof ECPrivateKey)) {
         throw new InvalidKeyException("Supplied key (" + this.getType(privateKey) + ") is not a ECPrivateKey instance");
      } else {
         CipherParameters param = null;
         if(privateKey instanceof JCESM2PrivateKey) {
            param = SM2Util.generatePrivateKeyParameter((JCESM2PrivateKey)privateKey);
         } else {
            // As on the public path, a foreign key gets index 0, and only its scalar S is carried
            // over.
            param = new SM2PrivateKeyParameters(0, SM2Util.BITS, ((ECPrivateKey)privateKey).getS());
         }

         this.digest.reset();
         // true selects signing mode.
         this.cipher.init(true, param);
      }
   }

   /**
    * Used only to name classes in error messages; a null argument yields the text null.
    */
   private String getType(Object o) {
      return o == null?null:o.getClass().getName();
   }

   protected void engineUpdate(byte b) throws SignatureException {
      this.digest.update(b);
   }

   protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
      this.digest.update(b, off, len);
   }

   protected byte[] engineSign() throws SignatureException {
      // The buffer is sized by the digest, e.g. 32 bytes for SM3 or SHA-256 and 20 for SHA-1.
      byte[] hash = new byte[this.digest.getDigestSize()];
      this.digest.doFinal(hash, 0);

      try {
         byte[] bytes = this.derEncode(hash);
         // the raw digest is signed, not its DigestInfo encoding
         bytes = hash;
         return this.cipher.sign(bytes, 0, bytes.length);
      } catch (ArrayIndexOutOfBoundsException e) {
         throw new SignatureException("key too small for signature type");
      } catch (Exception e) {
         throw new SignatureException(e.toString());
      }
   }

   protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
      // doFinal consumes the digest state, so the next update begins a new message.
      byte[] hash = new byte[this.digest.getDigestSize()];
      this.digest.doFinal(hash, 0);

      try {
         return this.cipher.verify(sigBytes, 0, sigBytes.length, hash, 0, hash.length);
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Spec-based parameters are always rejected; only the string-keyed form below does anything.
    */
   protected void engineSetParameter(AlgorithmParameterSpec params) {
      throw new UnsupportedOperationException("engineSetParameter unsupported");
   }

   /**
    * The param name is ignored. The digest must be an SM3Digest, and value must be a List whose
    * element 0 is a JCESM2PublicKey and element 1 a String ID.
    */
   protected void engineSetParameter(String param, Object value) {
      if(this.digest instanceof SM3Digest) {
         SM3Digest sm3 = (SM3Digest)this.digest;
         if(value instanceof List) {
            // A list with fewer than two elements throws IndexOutOfBoundsException from get, not
            // NotSupportException.
            List list = (List)value;
            CipherParameters paramKey = null;
            if(list.get(0) instanceof JCESM2PublicKey) {
               JCESM2PublicKey key = (JCESM2PublicKey)list.get(0);
               paramKey = SM2Util.generatePublicKeyParameter(key);
            }

            byte[] id = null;
            if(list.get(1) instanceof String) {
               String str = (String)list.get(1);
               // getBytes uses the platform default charset, so a non-ASCII ID can encode
               // differently between machines.
               id = str.getBytes();
            }

            // Both parts must be present; e.g. a list holding another provider's ECPublicKey
            // leaves paramKey null and is rejected.
            if(id != null && paramKey != null) {
               sm3.addId((SM2PublicKeyParameters)paramKey, id);
            } else {
               throw new NotSupportException("parameter value should be [JCESM2PublicKey, String]");
            }
         } else {
            throw new NotSupportException("not support parameter value type " + this.getType(value));
         }
      } else {
         throw new NotSupportException(this.getType(this.digest) + " Signature not support parameter value type " + this.getType(value));
      }
   }

   /**
    * No parameter can be read back; every name returns null.
    */
   protected Object engineGetParameter(String param) {
      return null;
   }

   protected AlgorithmParameters engineGetParameters() {
      return null;
   }

   /**
    * Wraps the hash in a DER DigestInfo only when an algorithm identifier was given.
    */
   private byte[] derEncode(byte[] hash) throws IOException {
      if(this.algId == null) {
         return hash;
      } else {
         DigestInfo dInfo = new DigestInfo(this.algId, hash);
         return dInfo.getEncoded("DER");
      }
   }

   /**
    * Each subclass below binds one digest to a new SM2 signature encoding; its OID reaches only
    * algId.
    */
   public static class RIPEMD256WithSM2Encryption extends JDKSM2Signature {
      public RIPEMD256WithSM2Encryption() {
         super(TeleTrusTObjectIdentifiers.ripemd256, new RIPEMD256Digest(), new SM2SignatureEncoding(new SM2SignEngine()));
      }
   }

   public static class RIPEMD128WithSM2Encryption extends JDKSM2Signature {
      public RIPEMD128WithSM2Encryption() {
         super(TeleTrusTObjectIdentifiers.ripemd128, new RIPEMD128Digest(), new SM2SignatureEncoding(new SM2SignEngine()));
      }
   }

   public static class RIPEMD160WithSM2Encryption extends JDKSM2Signature {
      public RIPEMD160WithSM2Encryption() {
         super(TeleTrusTObjectIdentifiers.ripemd160, new RIPEMD160Digest(), new SM2SignatureEncoding(new SM2SignEngine()));
      }
   }

   public static class MD5WithSM2Encryption extends JDKSM2Signature {
      public MD5WithSM2Encryption() {
         super(PKCSObjectIdentifiers.md5, new MD5Digest(), new SM2SignatureEncoding(new SM2SignEngine()));
      }
   }

   public static class MD4WithSM2Encryption extends JDKSM2Signature {
      public MD4WithSM2Encryption() {
         super(PKCSObjectIdentifiers.md4, new MD4Digest(), new SM2SignatureEncoding(new SM2SignEngine()));
      }
   }

   public static class MD2WithSM2Encryption extends JDKSM2Signature {
      public MD2WithSM2Encryption() {
         super(PKCSObjectIdentifiers.md2, new MD2Digest(), new SM2SignatureEncoding(new SM2SignEngine()));
      }
   }

   public static class SM3WithSM2Encryption extends JDKSM2Signature {
      public SM3WithSM2Encryption() {
         // SM3 is the only variant given a null OID, and the only digest engineSetParameter
         // accepts.
         super(null, new SM3Digest(), new SM2SignatureEncoding(new SM2SignEngine()));
      }
   }

   public static class SHA512WithSM2Encryption extends JDKSM2Signature {
      public SHA512WithSM2Encryption() {
         super(NISTObjectIdentifiers.id_sha512, new SHA512Digest(), new SM2SignatureEncoding(new SM2SignEngine()));
      }
   }

   public static class SHA384WithSM2Encryption extends JDKSM2Signature {
      public SHA384WithSM2Encryption() {
         super(NISTObjectIdentifiers.id_sha384, new SHA384Digest(), new SM2SignatureEncoding(new SM2SignEngine()));
      }
   }

   public static class SHA256WithSM2Encryption extends JDKSM2Signature {
      public SHA256WithSM2Encryption() {
         super(NISTObjectIdentifiers.id_sha256, new SHA256Digest(), new SM2SignatureEncoding(new SM2SignEngine()));
      }
   }

   public static class SHA224WithSM2Encryption extends JDKSM2Signature {
      public SHA224WithSM2Encryption() {
         super(NISTObjectIdentifiers.id_sha224, new SHA224Digest(), new SM2SignatureEncoding(new SM2SignEngine()));
      }
   }

   public static class SHA1WithSM2Encryption extends JDKSM2Signature {
      public SHA1WithSM2Encryption() {
         super(X509ObjectIdentifiers.id_SHA1, new SHA1Digest(), new SM2SignatureEncoding(new SM2SignEngine()));
      }
   }
}
