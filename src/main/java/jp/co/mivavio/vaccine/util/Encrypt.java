/*
 * Provides an MD5 hex digest, Base64 encoding and decoding without line breaks, and a reversible
 * scramble made of Base64 followed by a letter rotation. encrypt rotates by 8 and decrypt rotates
 * by 18. Because 8 + 18 = 26, the second rotation returns every letter to its place before the
 * Base64 decoding.
 */
package jp.co.mivavio.vaccine.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Encrypt {

    public static String md5(String str) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(str.getBytes());
            byte[] digest = messageDigest.digest();

            StringBuffer md5 = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // Masking with 0xff maps the signed byte to 0–255, so each byte prints as exactly
                // two lowercase hex digits, 32 characters in all.
                md5.append(String.format("%02x", digest[i] & 0xff));
            }

            return md5.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable, in which case the caller gets an empty string.
        return "";
    }

    public static String base64encoding(String str) {
        return Base64.encodeToString(str.getBytes(), Base64.NO_WRAP);
    }

    public static String base64decoding(String str) {
        return new String(Base64.decode(str.getBytes(), Base64.NO_WRAP));
    }

    public static String rot(String str, int offset) {
        String rot = "";
        // With offset 8, a is 's': 'a' to 'r' shift up by 8 ('r' becomes 'z'), while 's' to 'z'
        // shift down by 18 ('s' becomes 'a'). Digits, '+', '/', '=' and every other character pass
        // through unchanged.
        char a = (char) ('z' - offset + 1);
        char A = (char) ('Z' - offset + 1);
        for (int i = 0; i < str.length(); i++) {
            char tmp = str.charAt(i);
            char n = (tmp >= 'a' && tmp < a) || (tmp >= 'A' && tmp < A) ? ((char) (tmp + offset)) : ((tmp >= a && tmp <= 'z') || (tmp >= A && tmp <= 'Z') ? ((char) (tmp - (26 - offset))) : tmp);
            rot = rot + String.valueOf(n);

        }
        return rot;
    }

    public static String encrypt(String str) {
        return rot(base64encoding(str), 8);
    }

    public static String decrypt(String str) {
        return base64decoding(rot(str, 18));
    }
}
