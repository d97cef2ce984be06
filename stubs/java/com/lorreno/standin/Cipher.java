package com.lorreno.standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in helper, not part of the SDK: the plain JDK crypto that the crypto, player, talk and
 * download stand-ins use in place of the native layer's, and that tests use to make inputs.
 * Data is AES/GCM/NoPadding under the SHA-256 of a passphrase, with a random 12-byte IV in front.
 */
public final class Cipher {

    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private Cipher() {
    }

    public static byte[] encrypt(byte[] plain, String passphrase) {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        try {
            javax.crypto.Cipher aes = aes(javax.crypto.Cipher.ENCRYPT_MODE, passphrase, iv);
            byte[] sealed = aes.doFinal(plain);
            byte[] data = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, data, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, data, IV_LENGTH, sealed.length);
            return data;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES/GCM not available", e);
        }
    }

    /**
     * The plain bytes, or null when the passphrase does not open the data.
     */
    public static byte[] decrypt(byte[] data, String passphrase) {
        if (data == null || passphrase == null || data.length <= IV_LENGTH) {
            return null;
        }
        try {
            javax.crypto.Cipher aes = aes(javax.crypto.Cipher.DECRYPT_MODE, passphrase,
                    Arrays.copyOf(data, IV_LENGTH));
            return aes.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    public static String md5Hex(String text) {
        return hex(digest("MD5", text));
    }

    /**
     * The key Encrypter.computeSecretKey derives from its input.
     */
    public static String secretKey(String input) {
        return hex(digest("SHA-256", input));
    }

    /**
     * Whether the device takes this stream key: its password, the password's MD5, the key derived
     * from that MD5, or its id (the ways the SDK derives the key, by platform).
     */
    public static boolean acceptsKey(JSONObject device, String key) {
        if (device == null || key == null) {
            return false;
        }
        String password = device.optString("password");
        return key.equals(password) || key.equals(md5Hex(password))
                || key.equals(secretKey(md5Hex(password))) || key.equals(device.optString("id"));
    }

    /**
     * Whether the device refuses this stream key now: while its "keyErrors" count is above zero
     * (one is used up per call), or when it does not accept the key.
     */
    public static boolean refusesKey(JSONObject device, String key) {
        synchronized (DeviceTable.class) {
            int keyErrors = device.optInt("keyErrors");
            if (keyErrors > 0) {
                try {
                    device.put("keyErrors", keyErrors - 1);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                return true;
            }
        }
        return !acceptsKey(device, key);
    }

    private static javax.crypto.Cipher aes(int mode, String passphrase, byte[] iv) throws GeneralSecurityException {
        javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        SecretKeySpec key = new SecretKeySpec(digest("SHA-256", passphrase), "AES");
        aes.init(mode, key, new GCMParameterSpec(128, iv));
        return aes;
    }

    private static byte[] digest(String algorithm, String text) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(algorithm + " not available", e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b & 0xff));
        }
        return text.toString();
    }
}
