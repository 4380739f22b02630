/*
 * Computes SM3 on top of GeneralDigest. GeneralDigest gathers input into 32-bit words for
 * processWord, every 16 words run processBlock, finish pads the message and calls processLength,
 * and doFinal writes the state out and resets. addId hashes the signer's Z with a separate
 * instance and stores it, and reset feeds the stored Z first, so every later result is SM3 of Z
 * followed by the message. addId must come before any update, because it resets and drops anything
 * already fed.
 */
package com.quatetix.crypto.digests;

import com.quatetix.crypto.params.SM2PublicKeyParameters;
import com.quatetix.hsm.global.GlobalData;
import com.quatetix.util.BigIntegerUitl;

import org.bouncycastle.crypto.digests.GeneralDigest;

import java.math.BigInteger;

/**
 * SM3 digest (GB/T 32905). After addId every message starts with the signer's Z value
 * (GM/T 0009), also after reset() and doFinal().
 */
public class SM3Digest
    extends GeneralDigest
{
    private static final int DIGEST_LENGTH = 32;

    /**
     * V is the chaining state; X holds the expanded words W0 to W67, and input fills only the
     * first 16.
     */
    private int[] V = new int[8];
    private int[] X = new int[68];
    private int   xOff;

    /**
     * Stays null until addId is called, so a plain instance hashes messages with no prefix.
     */
    private byte[] z;

    public SM3Digest()
    {
        reset();
    }

    /**
     * Z = SM3(ENTL || id || a || b || Gx || Gy || x || y), where ENTL is the id's length in bits.
     */
    public void addId(SM2PublicKeyParameters key, byte[] id)
    {
        SM3Digest digest = new SM3Digest();
        // Only the low 16 bits of the bit length are fed, high byte first: a 16-byte id gives 128,
        // fed as 0x00 and then 0x80.
        int entl = id.length * 8;
        digest.update((byte)(entl >> 8));
        digest.update((byte)entl);
        digest.update(id, 0, id.length);
        BigInteger[] values = { GlobalData.a, GlobalData.b, GlobalData.Gx, GlobalData.Gy,
            key.getX(), key.getY() };
        for (int i = 0; i < values.length; i++)
        {
            byte[] v = BigIntegerUitl.asUnsigned32ByteArray(values[i]);
            digest.update(v, 0, v.length);
        }
        z = new byte[DIGEST_LENGTH];
        digest.doFinal(z, 0);
        // reset now finds z set and feeds it, so the digest is ready for the message.
        reset();
    }

    public String getAlgorithmName()
    {
        return "SM3";
    }

    public int getDigestSize()
    {
        return DIGEST_LENGTH;
    }

    protected void processWord(
        byte[]  in,
        int     inOff)
    {
        X[xOff] = ((in[inOff] & 0xff) << 24) | ((in[inOff + 1] & 0xff) << 16)
            | ((in[inOff + 2] & 0xff) << 8) | (in[inOff + 3] & 0xff);

        if (++xOff == 16)
        {
            processBlock();
        }
    }

    protected void processLength(
        long    bitLength)
    {
        // Words 14 and 15 carry the bit length, so if padding has already reached them the block
        // is compressed first and the length goes into a fresh zeroed block.
        if (xOff > 14)
        {
            processBlock();
        }

        X[14] = (int)(bitLength >>> 32);
        X[15] = (int)(bitLength & 0xffffffff);
    }

    public int doFinal(
        byte[]  out,
        int     outOff)
    {
        finish();

        for (int i = 0; i < 8; i++)
        {
            int v = V[i];
            out[outOff + i * 4] = (byte)(v >>> 24);
            out[outOff + i * 4 + 1] = (byte)(v >>> 16);
            out[outOff + i * 4 + 2] = (byte)(v >>> 8);
            out[outOff + i * 4 + 3] = (byte)v;
        }

        // Resetting here lets the same instance hash the next message, with Z fed again if an id
        // was added.
        reset();

        return DIGEST_LENGTH;
    }

    /**
     * reset the chaining variables to the IV, then feed Z when an id was added.
     */
    public void reset()
    {
        super.reset();

        V[0] = 0x7380166f;
        V[1] = 0x4914b2b9;
        V[2] = 0x172442d7;
        V[3] = 0xda8a0600;
        V[4] = 0xa96f30bc;
        V[5] = 0x163138aa;
        V[6] = 0xe38dee4d;
        V[7] = 0xb0fb0e4e;

        xOff = 0;
        for (int i = 0; i != X.length; i++)
        {
            X[i] = 0;
        }

        // Feeding Z through update counts its bytes in the message length, as SM3(Z || M) needs.
        if (z != null)
        {
            update(z, 0, z.length);
        }
    }

    protected void processBlock()
    {
        for (int j = 16; j < 68; j++)
        {
            // W16 to W67 come from earlier words; W'j is never stored and is formed below as X[j]
            // ^ X[j + 4].
            X[j] = p1(X[j - 16] ^ X[j - 9] ^ rotl(X[j - 3], 15)) ^ rotl(X[j - 13], 7) ^ X[j - 6];
        }

        int a = V[0], b = V[1], c = V[2], d = V[3];
        int e = V[4], f = V[5], g = V[6], h = V[7];

        for (int j = 0; j < 64; j++)
        {
            int t = j < 16 ? 0x79cc4519 : 0x7a879d8a;
            int a12 = rotl(a, 12);
            // The constant is rotated by j mod 32. For j of 0 or 32 this is rotl by 0, which
            // returns x unchanged because Java masks the shift in x >>> 32 to 0.
            int ss1 = rotl(a12 + e + rotl(t, j % 32), 7);
            int ss2 = ss1 ^ a12;
            int ff = j < 16 ? a ^ b ^ c : (a & b) | (a & c) | (b & c);
            int gg = j < 16 ? e ^ f ^ g : (e & f) | (~e & g);
            int tt1 = ff + d + ss2 + (X[j] ^ X[j + 4]);
            int tt2 = gg + h + ss1 + X[j];
            d = c;
            c = rotl(b, 9);
            b = a;
            a = tt1;
            h = g;
            g = rotl(f, 19);
            f = e;
            e = p0(tt2);
        }

        V[0] ^= a;
        V[1] ^= b;
        V[2] ^= c;
        V[3] ^= d;
        V[4] ^= e;
        V[5] ^= f;
        V[6] ^= g;
        V[7] ^= h;

        // Clearing the first 16 words and xOff makes the next block start empty; processLength
        // depends on this when it writes only words 14 and 15.
        xOff = 0;
        for (int i = 0; i < 16; i++)
        {
            X[i] = 0;
        }
    }

    private static int rotl(int x, int n)
    {
        return (x << n) | (x >>> (32 - n));
    }

    private static int p0(int x)
    {
        return x ^ rotl(x, 9) ^ rotl(x, 17);
    }

    private static int p1(int x)
    {
        return x ^ rotl(x, 15) ^ rotl(x, 23);
    }
}
