/*
 * Static helpers that turn the byte fields of an ID-card record into display values: text, gender,
 * ethnic name, DN hex, Base64 and bitmaps. Callers pass the record array with each field's offset
 * and length, and these must lie within the array.
 */
package com.drarito.IdReader.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.drarito.stub.WltDecoder;

import java.nio.charset.StandardCharsets;

/**
 * Fields of a 2nd-generation ID card record: a UTF-16LE text block, a WLT photo, the DN and, in long
 * records, an already decoded photo.
 */
public class CardDataParser {
    /** GB 3304 ethnic names, the code "01" at index 0. */
    private static final String[] ETHNIC = {"汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依", "朝鲜",
            "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳", "佤", "畲", "高山", "拉祜", "水",
            "东乡", "纳西", "景颇", "柯尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯",
            "阿昌", "普米", "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京", "塔塔尔",
            "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺"};

    /** len bytes at off as UTF-16LE, without the padding spaces and NULs around the text. */
    public static String decodeText(byte[] data, int off, int len) {
        // trim drops every character up to U+0020, which removes both space padding and NUL
        // characters.
        return new String(data, off, len, StandardCharsets.UTF_16LE).trim();
    }

    /** The low byte of the GB/T 2261.1 gender code. */
    public static String decodeGender(byte code) {
        // The byte is compared with ASCII digits. For example, byte 0x31 gives 男, and any unlisted
        // byte gives 未知.
        switch (code) {
            case '1':
                return "男";
            case '2':
                return "女";
            case '9':
                return "未说明";
            default:
                return "未知";
        }
    }

    /** The ethnic name of a two-digit GB 3304 code; any other code comes back as it is. */
    public static String decodeEthnic(String code) {
        try {
            // A null or non-numeric code throws NumberFormatException here and is returned
            // unchanged, null included.
            int n = Integer.parseInt(code);
            // Both checks matter. "3" fails the length test and comes back as "3". "56" maps to
            // the last of the 56 names. "57" is out of range and comes back as "57".
            if (code.length() == 2 && n >= 1 && n <= ETHNIC.length) {
                return ETHNIC[n - 1];
            }
        } catch (NumberFormatException e) {
            // not a number: returned as it is
        }
        return code;
    }

    /** The DN field as upper-case hex. */
    public static String decodeDn(byte[] data, int off, int len) {
        StringBuilder dn = new StringBuilder();
        for (int i = 0; i < len; i++) {
            // The mask keeps negative bytes at two digits: byte -1 becomes FF.
            dn.append(String.format("%02X", data[off + i] & 0xff));
        }
        return dn.toString();
    }

    /** Base64 of the len bytes from off. */
    public static String encodeBase64(byte[] data, int off, int len) {
        return Base64.encodeToString(data, off, len, Base64.NO_WRAP);
    }

    public static Bitmap decodeBase64Bitmap(String base64) {
        // Invalid Base64 throws IllegalArgumentException, and bytes that are not an image make
        // decodeByteArray return null.
        byte[] image = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    /** The 1024-byte WLT photo at off as a 102x126 picture. */
    public static Bitmap decodePortrait(Context context, byte[] data, int off) {
        return WltDecoder.decode(data, off);
    }
}
