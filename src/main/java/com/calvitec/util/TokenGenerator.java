/*
 * Hands out one shared instance, created on first use under the class lock, whose SecureRandom
 * makes the tokens.
 */
package com.calvitec.util;

import java.math.BigInteger;
import java.security.SecureRandom;

public final class TokenGenerator {

    private static TokenGenerator instance;
    private final SecureRandom random = new SecureRandom();

    public static synchronized TokenGenerator getInstance() {
        if (instance == null) {
            instance = new TokenGenerator();
        }
        return instance;
    }

    /**
     * A new random token, 32 hex digits, at each call.
     */
    public String generateToken() {
        // 128 random bits fit in 32 hex digits, and %032x pads with leading zeros so the length
        // stays fixed.
        return String.format("%032x", new BigInteger(128, random));
    }

}
