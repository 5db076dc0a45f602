/*
 * Three static conversions between text and bytes that keep no state. SHA1 and Base64 both work on
 * UTF-8 bytes. SHA1 logs a failure and returns "" instead of throwing.
 */
package com.tapdaq.sdk.helpers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The encodings the ad networks' protocols ask for: SHA-1 digests for request signatures, and the
 * bytes and Base64 text that make up the device identity.
 */
public class Encrypter {

    /**
     * The lower-case hex SHA-1 digest of the text's UTF-8 bytes.
     */
    public static String SHA1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Formatter treats a negative byte as unsigned, so every byte becomes exactly two
                // digits, and the 20-byte digest becomes 40 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            TLog.error(e);
            return "";
        }
    }

    /**
     * "aa:bb:cc:dd:ee:ff" as six bytes; a null or empty address gives none.
     */
    public static byte[] MacAddressToByteArr(String mac) {
        if (mac == null || mac.isEmpty()) {
            return new byte[0];
        }
        String[] parts = mac.split(":");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Each colon-separated part is read as hex and cut to a byte: "ff" is 255, stored as
            // -1. The array has as many bytes as there are parts. A part that isn't hex throws
            // NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    /**
     * The text's UTF-8 bytes in Base64, on one line.
     */
    public static String Base64(String text) throws IOException {
        // getBytes(String) declares UnsupportedEncodingException, an IOException, which is why the
        // method throws IOException.
        return android.util.Base64.encodeToString(text.getBytes("UTF-8"), android.util.Base64.NO_WRAP);
    }
}
