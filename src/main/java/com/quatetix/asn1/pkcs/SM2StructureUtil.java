/*
 * Moves SM2 ciphertext between SM2Cipher and the device's SM2refCipher, turning coordinates into
 * 32-byte arrays in one direction and into unsigned integers in the other.
 */
package com.quatetix.asn1.pkcs;

import com.quatetix.hsm.global.SM2refCipher;
import com.quatetix.util.BigIntegerUitl;

/**
 * Converts SM2 ciphertext between the GM/T 0009 encoding and the device structure.
 */
public class SM2StructureUtil
{
    public static SM2refCipher convert(SM2Cipher cipher)
    {
        // SM2refCipher copies the ciphertext into a 136-byte buffer, so a longer ciphertext throws
        // there.
        return new SM2refCipher(BigIntegerUitl.asUnsigned32ByteArray(cipher.getX()),
            BigIntegerUitl.asUnsigned32ByteArray(cipher.getY()), cipher.getHash(), cipher.getCipherText());
    }

    public static SM2Cipher convertExt(SM2refCipher cipher)
    {
        // getC returns only the first L bytes, so the unused tail of the buffer is dropped.
        return new SM2Cipher(BigIntegerUitl.toPositiveInteger(cipher.getX()),
            BigIntegerUitl.toPositiveInteger(cipher.getY()), cipher.getM(), cipher.getC());
    }
}
