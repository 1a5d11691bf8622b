/*
 * Turns bytes into one self-contained text and back. encrypt draws a fresh IV on each call and
 * puts it in front of the cipher text, and decrypt splits it off again. Both build the key through
 * keySpec, so a text decrypts only with the same key string.
 */
package com.tapsdk.tapad;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5 with the key's UTF-8 bytes (a 32-character key half is AES-256). The text is Base64 of a random
 * 16-byte IV followed by the cipher text.
 */
public final class AesUtils {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private AesUtils() {
    }

    public static String encrypt(String key, byte[] data) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // A new random IV on every call means the same data and key give a different text each
        // time, so the IV has to travel with the text.
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec(key), new IvParameterSpec(iv));
        // PKCS5 padding always adds 1 to 16 bytes: 20 bytes of data become 32, so the output is 16
        // + 32 = 48 bytes and 64 Base64 characters.
        byte[] encrypted = cipher.doFinal(data);
        // copyOf keeps the IV in the first 16 bytes and zero-fills the rest, which the arraycopy
        // below then overwrites with the cipher text.
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static byte[] decrypt(String data, String key) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        byte[] in = Base64.decode(data, Base64.NO_WRAP);
        // A text of 16 bytes or fewer holds at most an IV and no cipher block, so it is rejected
        // before the cipher is touched.
        if (in.length <= IV_LENGTH) {
            throw new IllegalBlockSizeException("cipher text too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The IV is read back from the first 16 bytes, and the rest is decrypted in place without
        // a copy.
        cipher.init(Cipher.DECRYPT_MODE, keySpec(key), new IvParameterSpec(in, 0, IV_LENGTH));
        return cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
    }

    private static SecretKeySpec keySpec(String key) {
        // The key's UTF-8 byte count must be 16, 24 or 32, or cipher init throws
        // InvalidKeyException.
        return new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
    }
}
