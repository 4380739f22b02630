package com.quatetix.crypto.params;

import org.bouncycastle.crypto.KeyGenerationParameters;

import java.security.SecureRandom;

/**
 * The strength is the key size in bits, or a device key index shifted left by 16.
 */
public class SM2KeyGenerationParameters
    extends KeyGenerationParameters
{
    public SM2KeyGenerationParameters(
        SecureRandom random,
        int          strength)
    {
        super(random, strength);
    }
}
