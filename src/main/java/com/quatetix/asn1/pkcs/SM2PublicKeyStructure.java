/*
 * Converts an SM2 public point between the 65-byte uncompressed encoding and a java.security
 * ECPoint; getPublicKey is the reverse of the byte constructor.
 */
package com.quatetix.asn1.pkcs;

import com.quatetix.util.BigIntegerUitl;

import java.security.spec.ECPoint;
import java.util.Arrays;

/**
 * SM2 public key as an uncompressed point: 04 || x (32 bytes) || y (32 bytes).
 */
public class SM2PublicKeyStructure
{
    private ECPoint q;

    public SM2PublicKeyStructure(
        byte[] point)
    {
        // Any other length or first byte is refused, for example a 33-byte compressed point that
        // starts with 02 or 03.
        if (point.length != 65 || point[0] != 0x04)
        {
            throw new IllegalArgumentException("SM2 public key must be an uncompressed 256-bit point");
        }
        // Bytes 1 to 32 become x and bytes 33 to 64 become y, each read as unsigned.
        this.q = new ECPoint(BigIntegerUitl.toPositiveInteger(Arrays.copyOfRange(point, 1, 33)),
            BigIntegerUitl.toPositiveInteger(Arrays.copyOfRange(point, 33, 65)));
    }

    public SM2PublicKeyStructure(
        ECPoint q)
    {
        this.q = q;
    }

    public ECPoint getQ()
    {
        return q;
    }

    /**
     * @return the point bytes that SubjectPublicKeyInfo carries as its bit string
     */
    public byte[] getPublicKey()
    {
        byte[] point = new byte[65];
        point[0] = 0x04;
        // Each coordinate goes into its own fixed 32-byte slot after the 04 prefix.
        System.arraycopy(BigIntegerUitl.asUnsigned32ByteArray(q.getAffineX()), 0, point, 1, 32);
        System.arraycopy(BigIntegerUitl.asUnsigned32ByteArray(q.getAffineY()), 0, point, 33, 32);
        return point;
    }
}
