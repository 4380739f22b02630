package com.quatetix.asn1.pkcs;

import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * The PKCS object identifiers, with the two that name SM2 keys.
 */
public interface PKCSObjectIdentifiers
    extends org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
{
    /** id-ecPublicKey (X9.62) */
    static final DERObjectIdentifier ecPublicKey = new DERObjectIdentifier("1.2.840.10045.2.1");

    /** SM2 curve (GM/T 0006) */
    static final DERObjectIdentifier sm2 = new DERObjectIdentifier("1.2.156.10197.1.301");
}
