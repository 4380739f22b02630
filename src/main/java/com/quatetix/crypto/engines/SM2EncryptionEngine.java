/*
 * Adapts SM2 public-key encryption and private-key decryption on a hardware security module to
 * Bouncy Castle's AsymmetricBlockCipher interface. init stores the key and the direction, and must
 * run before processBlock, which otherwise throws IllegalStateException. processBlock chooses the
 * operation from the key's runtime type. A private key decrypts an encoded SM2Cipher structure,
 * and any other key is cast to a public key and encrypts. In each case a key index of zero sends
 * the raw key values to the device, while a nonzero index names a key held inside the device.
 */
package com.quatetix.crypto.engines;

import com.quatetix.asn1.pkcs.SM2Cipher;
import com.quatetix.asn1.pkcs.SM2StructureUtil;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import com.quatetix.crypto.params.SM2PrivateKeyParameters;
import com.quatetix.crypto.params.SM2PublicKeyParameters;
import com.quatetix.crypto.params.SwSM2KeyParams;
import com.quatetix.hsm.api.HSMDevice;
import com.quatetix.hsm.exception.SwRuntimeException;
import com.quatetix.hsm.global.SM2refCipher;
import com.quatetix.hsm.global.SM2refPrivateKey;
import com.quatetix.hsm.global.SM2refPublicKey;
import com.quatetix.util.BigIntegerUitl;
import com.quatetix.util.Debug;
import com.quatetix.util.PrintUtil;

/**
 * SM2 encryption and decryption through the HSM device.
 */
public class SM2EncryptionEngine
        implements AsymmetricBlockCipher {

    /**
     * These sizes are only reported by the two size getters, with ciphertext 500 and plaintext 136
     * bytes; processBlock reads neither.
     */
    private static final int CIPHER_LENGTH = 500;
    private static final int PLAIN_LENGTH = 136;
    private SwSM2KeyParams key;
    private boolean forEncryption;

    /**
     * Accepts either the key itself or a ParametersWithRandom wrapper, whose random source is not
     * kept. Anything that is not an SwSM2KeyParams fails the cast with ClassCastException.
     */
    public void init(boolean forEncryption, CipherParameters param) {
        if (param instanceof ParametersWithRandom) {
            ParametersWithRandom rParam = (ParametersWithRandom) param;
            key = (SwSM2KeyParams) rParam.getParameters();
        } else {
            key = (SwSM2KeyParams) param;
        }
        this.forEncryption = forEncryption;
    }

    /**
     * With forEncryption true the input is plaintext (136) and the output is ciphertext (500);
     * decryption swaps the two.
     */
    public int getInputBlockSize() {
        if (forEncryption) {
            return PLAIN_LENGTH;
        }
        return CIPHER_LENGTH;
    }

    public int getOutputBlockSize() {
        if (forEncryption) {
            return CIPHER_LENGTH;
        }
        return PLAIN_LENGTH;
    }

    public byte[] processBlock(byte[] in, int inOff, int inLen) {
        if (key == null) {
            throw new IllegalStateException("SM2 engine not initialised");
        }
        byte[] out = null;
        int keyIndex = 0;
        HSMDevice device;
        try {
            // The device instance is fetched on every call. A failure to obtain it surfaces as
            // SwRuntimeException carrying only the original message.
            device = HSMDevice.getInstance();
        } catch (Exception e) {
            throw new SwRuntimeException(e.getMessage());
        }
        // Key type passed unchanged to each device call below.
        int keyType = 2;

        // Decryption path: the input must be an encoded SM2Cipher, as produced by the encryption
        // path below. It is converted to the device's cipher structure before either branch runs.
        if (key instanceof SM2PrivateKeyParameters) {
            SM2PrivateKeyParameters keyParam = (SM2PrivateKeyParameters) key;
            keyIndex = keyParam.getKeyIndex();
            SM2Cipher cipherSt = new SM2Cipher(in);
            SM2refCipher cipher = SM2StructureUtil.convert(cipherSt);

            // Index zero means an external key: d is converted to a 32-byte unsigned array and
            // sent to the device with the request.
            if (keyIndex == 0) {
                byte d[] = BigIntegerUitl.asUnsigned32ByteArray(keyParam.getD());
                SM2refPrivateKey privateKey = new SM2refPrivateKey(d);
                try {
                    out = device.sm2PrivateKeyDecryption(privateKey, cipher, keyType);
                } catch (Exception e) {
                    Debug.println(Debug.ERROR, "sm2PrivateKeyDecryption error");
                    System.out.println(cipher);
                    throw new SwRuntimeException(e.getMessage());
                }
            } else {
                // Nonzero index: only the index goes to the device, which decrypts with the
                // private key it stores under that number.
                try {
                    out = device.sm2PrivateKeyDecryption(keyIndex, cipher, keyType);
                } catch (Exception e) {
                    Debug.println(Debug.ERROR, "sm2PrivateKeyDecryption error");
                    System.out.println(cipher);
                    System.out.println("***********************************");
                    throw new SwRuntimeException(e.getMessage());
                }
            }
        } else {
            // Every key that is not an SM2PrivateKeyParameters is cast here, so any other
            // SwSM2KeyParams subtype fails with ClassCastException.
            SM2PublicKeyParameters keyParam = (SM2PublicKeyParameters) key;
            keyIndex = keyParam.getKeyIndex();
            SM2refCipher cipher = null;
            // External public key: x and y are each converted to 32 unsigned bytes to build the
            // device's public-key structure.
            if (keyIndex == 0) {
                byte x[] = BigIntegerUitl.asUnsigned32ByteArray(keyParam.getX());
                byte y[] = BigIntegerUitl.asUnsigned32ByteArray(keyParam.getY());
                SM2refPublicKey publicKey = new SM2refPublicKey(x, y);
                Debug.println(Debug.DEBUG, "public key info");
                try {
                    cipher = device.sm2PublicKeyEncryption(publicKey, in, keyType);
                } catch (Exception e) {
                    Debug.println(Debug.ERROR, "sm2PublicKeyEncryption error");
                    System.err.println("data input");
                    System.err.println(PrintUtil.toHexString(in));
                    System.err.println(publicKey);
                    System.err.println(cipher);
                    System.out.println("***********************************");
                    throw new SwRuntimeException(e.getMessage());
                }
            } else {
                try {
                    cipher = device.sm2PublicKeyEncryption(keyIndex, in, keyType);
                } catch (Exception e) {
                    Debug.println(Debug.ERROR, "sm2PublicKeyEncryption error");
                    System.err.println("data input");
                    System.err.println(PrintUtil.toHexString(in));
                    System.out.println("***********************************");
                    throw new SwRuntimeException(e.getMessage());
                }
            }
            Debug.println(Debug.DEBUG, "cipher info");
            // Both encryption branches meet here. The device's cipher structure is converted to
            // SM2Cipher and encoded, which is the same form the decryption path parses.
            SM2Cipher cipherSt = SM2StructureUtil.convertExt(cipher);
            out = cipherSt.toByteSequence();
        }
        return out;
    }
}
