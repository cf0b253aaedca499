package cn.org.bjca.signet.component.core.util;

import android.util.Base64;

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
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** Throws IllegalArgumentException on text that is not Base64. */
    public static byte[] base64Decode(String text) {
        if (!text.matches("[A-Za-z0-9+/]*={0,2}")) {
            throw new IllegalArgumentException("not Base64");
        }
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
