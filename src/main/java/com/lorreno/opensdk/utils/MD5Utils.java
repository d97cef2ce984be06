/*
 * Single helper that hashes text with the JDK's MD5 digest and writes the result out as hex.
 */
package com.lorreno.opensdk.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

    /**
     * MD5 of the UTF-8 bytes as 32 upper-case hex digits; callers lower-case it where they need to.
     */
    public static String getMD5(String input) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // The 0xff mask turns a negative byte such as -1 into 255, printed as FF, and %02X
            // pads 10 to 0A, so each of the 16 bytes gives exactly two digits.
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
