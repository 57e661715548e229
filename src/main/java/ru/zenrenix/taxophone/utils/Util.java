package ru.zenrenix.taxophone.utils;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The per-request key that RequestIdInterceptor sends.
 */
public class Util {

    /**
     * The key of a request: HMAC-SHA256 of the request id keyed by the group key, in lower-case hex.
     * The real algorithm is one of the hidden values, so this is the plainest keyed derivation.
     */
    public static String doWork(String groupKey, String requestId) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // Both strings are encoded as UTF-8; a null key or request id throws before any
            // hashing.
            mac.init(new SecretKeySpec(groupKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal(requestId.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Two zero-padded hex digits per byte, so the 32-byte digest always gives 64
                // characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            // Only the checked exceptions of the Mac API are turned into an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
