package cn.org.bjca.signet.component.core.util;

import java.util.Base64;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Lowercase hex. */
    public static String encode(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /** Standard Base64, no line breaks. */
    public static String base64Encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** Throws IllegalArgumentException on text that is not Base64. */
    public static byte[] base64Decode(String text) {
        return Base64.getDecoder().decode(text);
    }
}
