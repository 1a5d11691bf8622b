package com.tapsdk.tapad;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Handles signing of outgoing requests and decoding of incoming response bodies.
 *
 * <p>This component is responsible for:
 * <ul>
 *   <li>Encrypting request bytes with the configured secret key</li>
 *   <li>Building the signed request string from timestamp, appId and version</li>
 *   <li>Decoding response bodies by stripping the signature and decrypting the content</li>
 *   <li>Managing timestamp and other signing-related parameters</li>
 * </ul>
 */
public final class MediaSigner {

   // 缓存计算结果
   public String cachedSignature;
   /**
    * The timestamp as a string, filled by updateSignature and used as the first segment of the
    * signed string.
    */
   public String keyPrefix;

   /**
    * These fields are public, but sign() reads keyPrefix and cachedSignature. A direct write to
    * timestamp, appId or version therefore takes effect only after updateSignature().
    */
   public long timestamp;
   public String secretKey;
   public String appId;
   public String version;

    /**
     * Creates a new MediaSigner with the specified parameters.
     *
     * @param timestamp The timestamp for the signed request
     * @param secretKey The secret key used for encryption
     * @param appId The application ID
     */
    public MediaSigner(long timestamp, String secretKey, String appId) {
        this.timestamp = timestamp;
        this.secretKey = secretKey;
        this.appId = appId;
        // Set before updateSignature() below, which skips the signature when appId or version is
        // null.
        this.version = "1";
        // Precomputes the signature and prefix so sign() normally avoids extra encryption.
        updateSignature();
    }

    /**
     * Signs the given request bytes using the configured encryption parameters.
     * The string "timestamp.signature.encryptedData" is built, where encryptedData is the
     * request encrypted with secretKey and signature is "appId.version" encrypted by
     * {@link VendorCipher}; the whole string is then encrypted by {@link VendorCipher}.
     *
     * @param requestBytes The raw request bytes to be signed
     * @return Signed request string
     * @throws Exception If encryption or signing fails
     */
    public String sign(byte[] requestBytes) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // An empty array is still encrypted and signed; only null is rejected.
        if (requestBytes == null) {
            throw new IllegalArgumentException("Request bytes cannot be null");
        }

        // 1. 使用secret_key加密请求内容
        String encryptedData = AesUtils.encrypt(this.secretKey, requestBytes);

        // 2. 使用缓存的签名
        String signature = cachedSignature;
        // The cache is null when appId was null or encryption failed earlier. In that case the
        // signature is recomputed on every call and not stored.
        if (signature == null) {
            // 缓存为空时重新计算
            String stringToEncrypt = this.appId + "." + this.version;
            // String bytes here use the platform default charset, while decodeBody reads the
            // decrypted text as UTF-8.
            signature = VendorCipher.Holder.INSTANCE.encrypt(stringToEncrypt.getBytes());
        }

        // 3. 组合最终结果
        String keyToReturn = this.keyPrefix != null ? this.keyPrefix : String.valueOf(this.timestamp);
        // Layout is "<timestamp>.<signature>.<data>", for example "123.<sig>.<data>".
        String stringToEncrypt = keyToReturn + "." + signature + "." + encryptedData;
        // Only this outer cipher text leaves the method; the timestamp and signature can be read
        // only after VendorCipher decryption.
        return VendorCipher.Holder.INSTANCE.encrypt(stringToEncrypt.getBytes());
    }

   /**
    * keyPrefix is refreshed on every call, even when the signature step is skipped or fails.
    */
   public void updateSignature() {
       // With a null appId or version the cached signature keeps whatever value it had before.
       if (this.appId != null && this.version != null) {
           // 1. 计算appId.version加密（缓存这个结果）
           String stringToEncrypt = this.appId + "." + this.version;

           // Any exception is caught here, not only the declared crypto ones.
           try {
               // 2. 加密appId.version并缓存结果
               this.cachedSignature = VendorCipher.Holder.INSTANCE.encrypt(stringToEncrypt.getBytes());
           } catch (Exception e) {
               // A failure leaves the cache null, so sign() retries the encryption and surfaces
               // the exception there.
               this.cachedSignature = null;
           }
       }

       // 3. 预计算keyToReturn
       this.keyPrefix = String.valueOf(this.timestamp);
   }

   /**
    * Updates the signing parameters.
    * Only updates if the provided values are different from current ones.
    *
    * @param timestamp New timestamp value
    * @param secretKey New secret key
    * @param appId New application ID
    */
   public void update(long timestamp, String secretKey, String appId) {
       boolean needUpdate = false;

       // Non-positive timestamps and null or empty strings are ignored, so update() can never
       // clear a value.
       if (timestamp > 0 && timestamp != this.timestamp) {
           this.timestamp = timestamp;
           needUpdate = true;
       }

       // sign() and decodeBody() read secretKey on each call, so a new key applies at once.
       if (secretKey != null && !secretKey.isEmpty() && !secretKey.equals(this.secretKey)) {
           this.secretKey = secretKey;
           needUpdate = true;
       }

       if (appId != null && !appId.isEmpty() && !appId.equals(this.appId)) {
           this.appId = appId;
           needUpdate = true;
       }

       // Version is pinned to "1"; any other value is reset and forces a recompute.
       if(!"1".equals(this.version)){
           needUpdate = true;
           this.version = "1";
       }

       // When nothing changed, the cache stays as it is. That includes a null left by an earlier
       // failure, which sign() then recomputes on every call.
       if (needUpdate) {
           this.updateSignature();
       }
   }

    /**
     * Decodes the response body by:
     * 1. Decrypting it with {@link VendorCipher}
     * 2. Finding the last occurrence of '.' separator
     * 3. Taking only the content after the separator (encrypted data)
     * 4. Decrypting it with the configured secret key
     *
     * @param responseBody The raw response body to decode
     * @return Decrypted response bytes
     * @throws Exception If decryption or parsing fails
     */
    public byte[] decodeBody(String responseBody)  throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (responseBody == null || responseBody.isEmpty()) {
            throw new IllegalArgumentException("Response body cannot be null or empty");
        }

        // The outer layer is decrypted first and read as UTF-8 text.
        String vendorDecrypted = new String(VendorCipher.Holder.INSTANCE.decrypt(responseBody), StandardCharsets.UTF_8);


        // 1. 找到最后一个'.'内容的位置，在这个位置之前的都舍弃，剩下的算法编码
        int lastDotIndex = vendorDecrypted.lastIndexOf('.');
        // Example: "123.sig.DATA" keeps "DATA", so the data segment itself must hold no dot.
        if (lastDotIndex == -1) {
            throw new IllegalArgumentException("Invalid response body format: missing separator");
        }

        // 提取最后一个'.'之后的解密内容
        String encryptedData = vendorDecrypted.substring(lastDotIndex + 1);

        // 2. 使用secret_key解密请求内容
        return AesUtils.decrypt(encryptedData, this.secretKey);
    }


}
