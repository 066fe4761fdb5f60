/*
 * Stand-in for the FastBle library (com.clj.fastble): hex text to bytes and back.
 */
package com.clj.fastble.utils;

public class HexUtil {

    /** "0100090A" gives {0x01, 0x00, 0x09, 0x0A}; case and spaces do not matter. */
    public static byte[] hexStringToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        String digits = hex.replace(" ", "");
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /** {0x01, 0x0A} gives "01 0a" with addSpace, "010a" without. */
    public static String formatHexString(byte[] data, boolean addSpace) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (addSpace && sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
