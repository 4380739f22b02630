/*
 * Supplies random bytes behind the JCA SecureRandom service by asking the hardware device for them
 * on every call. Both engineGenerateSeed and engineNextBytes fetch the device through
 * HSMDevice.getInstance() and call genRandom with the wanted length, turning any exception from
 * either step into SwRuntimeException carrying only the message. engineSetSeed ignores its input,
 * and the class keeps no fields, so instances hold no state between calls. Every nested class
 * extends it without overriding anything, so each one behaves exactly the same under its own class
 * name.
 */
package com.quatetix.jce.provider;

import com.quatetix.hsm.api.HSMDevice;
import com.quatetix.hsm.exception.SwRuntimeException;

import java.security.SecureRandomSpi;

/**
 * Declares no constructor, so the implicit public no-argument constructor lets the JCA create
 * instances reflectively, and the same holds for every nested subclass.
 */
public class JCESecureRandom extends SecureRandomSpi {

    /**
     * Returns the device's array as is, so the seed length is whatever genRandom returns for
     * numBytes; for example a request for 32 bytes calls genRandom(32).
     */
    protected byte[] engineGenerateSeed(int numBytes) {
        // Getting the device and generating bytes sit in separate try blocks, yet both failures
        // end as SwRuntimeException built from the message alone, so the original exception object
        // is not passed on.
        HSMDevice dev = null;
        try {
            dev = HSMDevice.getInstance();
        } catch (Exception e1) {
            throw new SwRuntimeException(e1.getMessage());
        }
        byte[] rdb = null;
        try {
            // numBytes is passed on unchecked; what happens with zero or a negative count is
            // decided inside genRandom.
            rdb = dev.genRandom(numBytes);
        } catch (Exception e) {
            throw new SwRuntimeException(e.getMessage());
        }
        return rdb;
    }

    /**
     * Fills the caller's array in place by asking for bytes.length bytes and copying rdb.length of
     * them from index 0. With a 16-byte array, genRandom(16) is called and all 16 positions are
     * overwritten; a shorter reply would leave the tail untouched, and a longer one makes
     * System.arraycopy throw IndexOutOfBoundsException.
     */
    protected void engineNextBytes(byte[] bytes) {
        HSMDevice dev = null;
        try {
            dev = HSMDevice.getInstance();
        } catch (Exception e1) {
            throw new SwRuntimeException(e1.getMessage());
        }
        byte[] rdb = null;
        try {
            rdb = dev.genRandom(bytes.length);
        } catch (Exception e) {
            throw new SwRuntimeException(e.getMessage());
        }
        System.arraycopy(rdb, 0, bytes, 0, rdb.length);
    }

    /**
     * Does nothing, so a seed given through SecureRandom.setSeed has no influence on later output,
     * which comes from genRandom alone.
     */
    protected void engineSetSeed(byte[] seed) {
    }

    /**
     * None of the nested classes declares a member, so the number in a name is read nowhere in
     * this code and never changes which bytes genRandom produces.
     */
    public static class SwxaAsymmetricKey50 extends JCESecureRandom {
    }

    public static class SwxaAsymmetricKey49 extends JCESecureRandom {
    }

    public static class SwxaAsymmetricKey48 extends JCESecureRandom {
    }

    public static class SwxaAsymmetricKey47 extends JCESecureRandom {
    }

    public static class SwxaAsymmetricKey46 extends JCESecureRandom {
    }

    public static class SwxaAsymmetricKey45 extends JCESecureRandom {
    }

    public static class SwxaAsymmetricKey44 extends JCESecureRandom {
    }

    public static class SwxaAsymmetricKey43 extends JCESecureRandom {
    }

    public static class SwxaAsymmetricKey42 extends JCESecureRandom {
    }

    public static class SwxaAsymmetricKey41 extends JCESecureRandom {
    }

    /**
     * The numbering here drops from 41 to 30; no class with a number from 31 to 40 exists in this
     * series.
     */
    public static class SwxaAsymmetricKey30 extends JCESecureRandom {
    }

    public static class SwxaAsymmetricKey29 extends JCESecureRandom {
    }

    public static class SwxaAsymmetricKey28 extends JCESecureRandom {
    }

    public static class SwxaAsymmetricKey27 extends JCESecureRandom {
    }

    public static class SwxaAsymmetricKey26 extends JCESecureRandom {
    }

    public static class SwxaAsymmetricKey25 extends JCESecureRandom {
    }

    public static class SwxaAsymmetricKey24 extends JCESecureRandom {
    }

    public static class SwxaAsymmetricKey23 extends JCESecureRandom {
    }

    public static class SwxaAsymmetricKey22 extends JCESecureRandom {
    }

    public static class SwxaAsymmetricKey21 extends JCESecureRandom {
    }

    public static class SwxaAsymmetricKey20 extends JCESecureRandom {
    }

    public static class SwxaAsymmetricKey19 extends JCESecureRandom {
    }

    public static class SwxaAsymmetricKey18 extends JCESecureRandom {
    }

    public static class SwxaAsymmetricKey17 extends JCESecureRandom {
    }

    public static class SwxaAsymmetricKey16 extends JCESecureRandom {
    }

    public static class SwxaAsymmetricKey15 extends JCESecureRandom {
    }

    public static class SwxaAsymmetricKey14 extends JCESecureRandom {
    }

    public static class SwxaAsymmetricKey13 extends JCESecureRandom {
    }

    public static class SwxaAsymmetricKey12 extends JCESecureRandom {
    }

    public static class SwxaAsymmetricKey11 extends JCESecureRandom {
    }

    public static class SwxaAsymmetricKey10 extends JCESecureRandom {
    }

    public static class SwxaAsymmetricKey9 extends JCESecureRandom {
    }

    public static class SwxaAsymmetricKey8 extends JCESecureRandom {
    }

    public static class SwxaAsymmetricKey7 extends JCESecureRandom {
    }

    public static class SwxaAsymmetricKey6 extends JCESecureRandom {
    }

    public static class SwxaAsymmetricKey5 extends JCESecureRandom {
    }

    public static class SwxaAsymmetricKey4 extends JCESecureRandom {
    }

    public static class SwxaAsymmetricKey3 extends JCESecureRandom {
    }

    public static class SwxaAsymmetricKey2 extends JCESecureRandom {
    }

    /**
     * Last of this series, which counts down from 50 to 1 with the 31 to 40 gap.
     */
    public static class SwxaAsymmetricKey1 extends JCESecureRandom {
    }

    // 对称密钥的加密机取随数实现
    public static class SwxaSymmetryKey1 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey2 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey3 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey4 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey5 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey6 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey7 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey8 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey9 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey10 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey11 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey12 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey13 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey14 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey15 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey16 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey17 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey18 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey19 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey20 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey21 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey22 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey23 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey24 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey25 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey26 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey27 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey28 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey29 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey30 extends JCESecureRandom {
    }

    /**
     * The symmetric series counts upward and skips 31 to 40 in the same way, jumping from 30 to
     * 41.
     */
    public static class SwxaSymmetryKey41 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey42 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey43 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey44 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey45 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey46 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey47 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey48 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey49 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey50 extends JCESecureRandom {
    }

    /**
     * From 51 onward the symmetric names run past the top of 50 used in the other series,
     * continuing up to 100.
     */
    public static class SwxaSymmetryKey51 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey52 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey53 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey54 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey55 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey56 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey57 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey58 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey59 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey60 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey61 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey62 extends JCESecureRandom {
    }

    /**
     * Instances of different nested classes keep no state of their own and all fetch their bytes
     * through the same HSMDevice.getInstance() call.
     */
    public static class SwxaSymmetryKey63 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey64 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey65 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey66 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey67 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey68 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey69 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey70 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey71 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey72 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey73 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey74 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey75 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey76 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey77 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey78 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey79 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey80 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey81 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey82 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey83 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey84 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey85 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey86 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey87 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey88 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey89 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey90 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey91 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey92 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey93 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey94 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey95 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey96 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey97 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey98 extends JCESecureRandom {
    }

    public static class SwxaSymmetryKey99 extends JCESecureRandom {
    }

    /**
     * Final class of the series; adding another name means another empty subclass, while changing
     * how any of them produce bytes means editing the base methods, since every subclass inherits
     * them unchanged.
     */
    public static class SwxaSymmetryKey100 extends JCESecureRandom {
    }
}
