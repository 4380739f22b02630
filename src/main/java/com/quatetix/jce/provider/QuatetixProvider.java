/*
 * Registers a JCA provider that binds each Signature name of the form digest plus WithSM2, one for
 * every entry in DIGESTS, to a nested class of JDKSM2Signature, and binds SecureRandom.RND to
 * JCESecureRandom. It also scans the public nested classes of JCESecureRandom and registers each
 * one whose simple name starts with head as a SecureRandom.SM1Key service. The suffix left after
 * head becomes part of that service name.
 */
package com.quatetix.jce.provider;

import java.security.Provider;

/**
 * 硬件加密机JCA Provider：SM2签名算法和加密机随机数
 */
public class QuatetixProvider extends Provider
{
    private static final long serialVersionUID = 1L;

    public static final String PROVIDER_NAME = "Quatetix";

    private static final String[] DIGESTS = { "SM3", "SHA1", "SHA224", "SHA256", "SHA384", "SHA512",
        "MD2", "MD4", "MD5", "RIPEMD128", "RIPEMD160", "RIPEMD256" };

    public QuatetixProvider()
    {
        super(PROVIDER_NAME, "1.0", "Quatetix HSM provider (SM2 signatures, device random)");

        for (String digest : DIGESTS)
        {
            // For example, SM3 gives Signature.SM3WithSM2, bound to
            // JDKSM2Signature$SM3WithSM2Encryption. The class is named only by string, so a
            // missing nested class shows up only when Signature.getInstance asks for it.
            put("Signature." + digest + "WithSM2",
                JDKSM2Signature.class.getName() + "$" + digest + "WithSM2Encryption");
        }

        put("SecureRandom.RND", JCESecureRandom.class.getName());
        // SM1KeyGenerator reads the internal key index from the name SM1Key<n>
        String head = "SwxaSymmetryKey";
        // getClasses returns only public member classes, so a non-public nested class with the
        // prefix is never registered.
        for (Class<?> c : JCESecureRandom.class.getClasses())
        {
            if (c.getSimpleName().startsWith(head))
            {
                // A nested class named head followed by 7 is registered as SecureRandom.SM1Key7.
                put("SecureRandom.SM1Key" + c.getSimpleName().substring(head.length()), c.getName());
            }
        }
    }
}
