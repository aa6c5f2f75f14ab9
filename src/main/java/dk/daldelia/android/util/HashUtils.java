/*
 * Returns lowercase hex digests of a string using MessageDigest. The text is encoded with the
 * platform default charset before hashing, and toHex turns the digest bytes into two hex
 * characters each.
 */
package dk.daldelia.android.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtils {

    //  Public APIs

    public static String getMd5HashValue(String plainText) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        return toHex(md.digest(plainText.getBytes()));
    }

    public static String getSHA1HashValue(String plainText) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA1");
        return toHex(md.digest(plainText.getBytes()));
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The high nibble goes first; masking with 0xf undoes the sign extension from
            // shifting, so byte -1 (0xFF) becomes "ff".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
