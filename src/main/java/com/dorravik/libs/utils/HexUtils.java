/*
 * Turns bytes into upper-case hex pairs joined by single spaces, so {0x0A, -1} gives "0A FF"; a
 * null array gives an empty string.
 */
package com.dorravik.libs.utils;

public class HexUtils {
    public static String bytesToHexString(byte[] src) {
        if (src == null) return "";
        StringBuilder stringBuilder = new StringBuilder("");

        for (int i = 0; i < src.length; ++i) {
            // Masking with 255 maps negative bytes into 0..255, so -1 becomes "ff" rather than
            // "ffffffff".
            String hex = Integer.toHexString(src[i] & 255);
            if (hex.length() == 1) hex = "0" + hex;

            stringBuilder.append(hex).append(" ");
        }

        return stringBuilder.toString().toUpperCase().trim();
    }
}
