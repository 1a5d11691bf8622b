package com.tapsdk.tapad;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Encrypts the stored ids with AesUtils under a key derived from the app's package name (the hex MD5 of the name,
 * 32 characters: AES-256); encrypt and decrypt give null when they fail.
 */
public final class OaidCrypto {

    private OaidCrypto() {
    }

    public static String deriveKey(String packageName) {
        try {
            StringBuilder key = new StringBuilder();
            // %02x keeps leading zeros, so byte 0x0a adds "0a" and the key always has 32
            // characters.
            for (byte b : MessageDigest.getInstance("MD5").digest(packageName.getBytes(StandardCharsets.UTF_8))) {
                key.append(String.format("%02x", b));
            }
            return key.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static String encrypt(String value, String key) {
        // A null value also gives null, since its exception is caught.
        try {
            return AesUtils.encrypt(key, value.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    public static String decrypt(String value, String key) {
        try {
            return new String(AesUtils.decrypt(value, key), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
