package com.tapsdk.tapad;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * The outer layer of the ad protocol's signed text: {@link AesUtils} with the key that the SDK and the ad server
 * share. It is its own inverse: decrypt(encrypt(b)) is b.
 */
public final class VendorCipher {

    private static final String TRANSPORT_KEY = "hhyx-ad-protocol-transport-key01";

    /**
     * The instance is created on first use of Holder, through Java's lazy class initialization.
     */
    public static final class Holder {
        public static final VendorCipher INSTANCE = new VendorCipher();
    }

    /**
     * Every checked exception of the cipher's setup and run goes to the caller.
     */
    public String encrypt(byte[] data) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        return AesUtils.encrypt(TRANSPORT_KEY, data);
    }

    public byte[] decrypt(String text) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // The argument order is the reverse of encrypt: text first, key second.
        return AesUtils.decrypt(text, TRANSPORT_KEY);
    }
}
