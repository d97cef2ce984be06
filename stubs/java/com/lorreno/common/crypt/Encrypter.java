package com.lorreno.common.crypt;

import com.lorreno.standin.Cipher;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the native key derivation: the secret key of an input is Cipher.secretKey of it
 * (lower-case hex SHA-256), as US-ASCII bytes.
 */
public class Encrypter {

    public void initEncrypter(int mode) {
    }

    /**
     * Writes the key of input into out and its length into len[0], which holds the room in out
     * going in. False for an empty input or too little room.
     */
    public boolean computeSecretKey(String input, byte[] out, int[] len) {
        if (input == null || input.isEmpty() || out == null || len == null || len.length == 0) {
            return false;
        }
        byte[] key = Cipher.secretKey(input).getBytes(StandardCharsets.US_ASCII);
        if (key.length > out.length || key.length > len[0]) {
            return false;
        }
        System.arraycopy(key, 0, out, 0, key.length);
        len[0] = key.length;
        return true;
    }

    public void destroyEncrypter() {
    }
}
