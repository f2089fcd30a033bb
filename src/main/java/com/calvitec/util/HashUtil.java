/*
 * Hashes text with MD5 and renders the 16-byte digest as fixed-width hex.
 */
package com.calvitec.util;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtil {

    /**
     * The MD5 digest of the text's UTF-8 bytes, as lowercase hex.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            // Sign 1 makes BigInteger read the bytes as a positive number, and %032x pads with
            // zeros so that leading zero bytes are kept.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

}
