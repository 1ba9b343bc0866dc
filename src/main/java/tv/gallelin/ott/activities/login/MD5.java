/*
 * Computes MD5 digests as lowercase hex text and Base64-decodes strings back to text. getPasswort
 * returns the hex MD5 of a fixed literal and relies on md5 for the hashing.
 */
package tv.gallelin.ott.activities.login;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Base64;

public class MD5 {

    public static String getPasswort() {
        String md5 = "123456";

        md5 = md5(md5);

        return md5;
    }
    /**
     * Writes two hex digits per digest byte, high nibble first, so the 16-byte MD5 digest always
     * becomes 32 lowercase characters. If MD5 is unavailable it returns an empty string instead of
     * throwing.
     */
    public static String md5(String in) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input hashes according to
            // that charset.
            digest.update(in.getBytes());
            byte[] a = digest.digest();
            int len = a.length;
            StringBuilder sb = new StringBuilder(len << 1);
            for (byte b : a) {
                sb.append(Character.forDigit((b & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(b & 0x0f, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String decrypt(String s) throws Exception
    {
        Base64 base64 = new Base64();
        // The decoded bytes are turned into text with the platform default charset.
        String decrypt = new String(base64.decode(s.getBytes()));

        return decrypt;
    }


}
