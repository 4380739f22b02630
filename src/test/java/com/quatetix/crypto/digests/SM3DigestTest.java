/*
 * Checks SM3Digest against a fixed digest of "abc". It then checks that after addId every doFinal
 * hashes Z followed by the message. Z is recomputed here from the ID bit length, the ID, curve a
 * and b, G, and the public point.
 */
package com.quatetix.crypto.digests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.quatetix.crypto.params.SM2PublicKeyParameters;
import com.quatetix.hsm.global.GlobalData;
import com.quatetix.util.BigIntegerUitl;
import com.quatetix.util.PrintUtil;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

import org.junit.Test;

public class SM3DigestTest
{
    private static byte[] sm3(byte[] data)
    {
        SM3Digest d = new SM3Digest();
        d.update(data, 0, data.length);
        byte[] out = new byte[32];
        d.doFinal(out, 0);
        return out;
    }

    @Test
    public void standardVector()
    {
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
            PrintUtil.toHexString(sm3("abc".getBytes())));
    }

    @Test
    public void addIdPrefixesZToEveryMessage() throws Exception
    {
        // The public point is G itself, so every input to Z comes from GlobalData.
        BigInteger x = GlobalData.Gx, y = GlobalData.Gy;
        byte[] id = "1234567812345678".getBytes();
        ByteArrayOutputStream zIn = new ByteArrayOutputStream();
        // These bytes are the ID length in bits as a big-endian 16-bit value: 16 bytes times 8
        // gives 128, that is 0x0080.
        zIn.write(new byte[] { 0, (byte)128 });
        zIn.write(id);
        for (BigInteger v : new BigInteger[] { GlobalData.a, GlobalData.b, GlobalData.Gx, GlobalData.Gy, x, y })
        {
            zIn.write(BigIntegerUitl.asUnsigned32ByteArray(v));
        }
        byte[] z = sm3(zIn.toByteArray());

        SM3Digest d = new SM3Digest();
        d.addId(new SM2PublicKeyParameters(0, 256, x, y), id);
        // Hashing two messages in a row shows that Z is added again after doFinal resets the
        // digest, not only before the first hash.
        for (String msg : new String[] { "first message", "second" })
        {
            // msg.length() equals the byte count here because the strings are ASCII.
            d.update(msg.getBytes(), 0, msg.length());
            byte[] out = new byte[32];
            d.doFinal(out, 0);
            ByteArrayOutputStream expected = new ByteArrayOutputStream();
            expected.write(z);
            expected.write(msg.getBytes());
            assertArrayEquals(sm3(expected.toByteArray()), out);
        }
    }
}
