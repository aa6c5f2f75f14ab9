package dk.daldelia.android.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtils {

    //  Public APIs

    public static String getMd5HashValue(String plainText) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        // Returns the raw digest bytes decoded with the platform default charset, not a hex
        // string.
        return new String(md.digest(plainText.getBytes()));
    }

    public static String getSHA1HashValue(String plainText) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA1");
        return new String(md.digest(plainText.getBytes()));
    }
}
