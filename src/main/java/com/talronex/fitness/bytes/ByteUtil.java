/*
 * Converts between byte arrays and strings, hex text and little- or big-endian numbers. Each
 * numeric reader goes through an Ordered method, which picks a private helper that puts the bytes
 * most-significant-first and combines them with packInt, packShort or packLong. Floats and doubles
 * reinterpret those integer bits. The shortcuts without a byte-order flag default to
 * little-endian, and the ByteBuffer readers advance the buffer's position by the length they read.
 */
package com.talronex.fitness.bytes;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Holds only static helpers and no instance state.
 */
public class ByteUtil {

    /**
     * String.getBytes replaces characters with no ASCII mapping by the charset's replacement byte.
     */
    public static byte[] stringToAscii(String value) {
        return stringToBytes(value, "ASCII");
    }

    public static byte[] stringToFixedAscii(String value, int byteLength) {
        return stringToFixedBytes(value, "ASCII", byteLength);
    }

    /**
     * @param value      the string need tot convert
     * @param charset    the charset to convert to bytes
     * @param byteLength the length of the converted bytes
     * @return the converted bytes.
     */
    public static byte[] stringToFixedBytes(String value, String charset, int byteLength) {
        // Always returns exactly byteLength bytes: "AB" with length 4 gives A,B,0,0 and "ABCDE"
        // with length 3 gives A,B,C. Null, empty input or an unknown charset gives all zeros.
        byte[] byteArray = new byte[byteLength];
        if (value != null && value.length() > 0) {
            byte[] tmpByteArray = null;
            try {
                tmpByteArray = value.getBytes(charset);
                // Truncation counts bytes, so with a multi-byte charset the last character may be
                // cut partway.
                System.arraycopy(tmpByteArray, 0, byteArray, 0, tmpByteArray.length > byteLength ? byteLength : tmpByteArray.length);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return byteArray;
    }

    public static byte[] stringToBytes(String value, String charset) {
        byte[] byteArray = null;
        try {
            // A null value throws NullPointerException, and it is caught here like an unknown
            // charset, so both return null.
            byteArray = value.getBytes(charset);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return byteArray;
    }

    public static byte[] readBytes(ByteBuffer buffer, int length) {
        byte[] tmpBytes = new byte[length];
        // If fewer than length bytes remain, ByteBuffer.get throws BufferUnderflowException and
        // moves nothing.
        buffer.get(tmpBytes, 0, length);
        return tmpBytes;
    }

    public static byte[] copyBytes(byte[] originBytes, int begin, int length) {
        byte[] tmpBytes = new byte[length];
        // Throws IndexOutOfBoundsException when begin plus length passes the end of originBytes.
        System.arraycopy(originBytes, begin, tmpBytes, 0, length);
        return tmpBytes;
    }


    public static byte[] intToBytes(int value) {
        return intToBytesOrdered(value, false);
    }

    /**
     * Example: 0x12345678 gives 78 56 34 12 in little-endian and 12 34 56 78 in big-endian.
     */
    public static byte[] intToBytesOrdered(int value, boolean bigEndian) {
        byte[] bytes = new byte[4];
        if (bigEndian) {
            bytes[3] = (byte) (value & 0xFF);
            bytes[2] = (byte) ((value >> 8) & 0xFF);
            bytes[1] = (byte) ((value >> 16) & 0xFF);
            bytes[0] = (byte) ((value >> 24) & 0xFF);
        } else {
            bytes[0] = (byte) (value & 0xFF);
            bytes[1] = (byte) ((value >> 8) & 0xFF);
            bytes[2] = (byte) ((value >> 16) & 0xFF);
            bytes[3] = (byte) ((value >> 24) & 0xFF);
        }

        return bytes;
    }


    /**
     * Example: (short) 0x0102 gives 02 01 in little-endian and 01 02 in big-endian.
     */
    public static byte[] shortToBytes(short value, boolean bigEndian) {
        byte[] bytes = new byte[2];
        if (bigEndian) {
            bytes[1] = (byte) (value & 0xFF);
            bytes[0] = (byte) ((value >> 8) & 0xFF);
        } else {
            bytes[0] = (byte) (value & 0xFF);
            bytes[1] = (byte) ((value >> 8) & 0xFF);
        }

        return bytes;
    }

    public static int bytesToInt(byte[] bytes, int begin) {
        return bytesToIntOrdered(bytes, begin, false);
    }

    /**
     * Needs four bytes from begin; fewer throws ArrayIndexOutOfBoundsException.
     */
    public static int bytesToIntOrdered(byte[] bytes, int begin, boolean bigEndian) {
        if (bigEndian)
            return intBigEndian(bytes, begin);
        else
            return intLittleEndian(bytes, begin);
    }

    public static short bytesToShort(byte[] bytes, int begin) {
        return bytesToShortOrdered(bytes, begin, false);
    }

    public static short bytesToShortOrdered(byte[] bytes, int begin, boolean bigEndian) {
        if (bigEndian) {
            return shortBigEndian(bytes, begin);
        } else {
            return shortLittleEndian(bytes, begin);
        }
    }


    public static long bytesToLong(byte[] bytes, int begin) {
        return bytesToLongOrdered(bytes, begin, false);
    }

    public static long bytesToLongOrdered(byte[] bytes, int begin, boolean bigEndian) {
        if (bigEndian)
            return longBigEndian(bytes, begin);
        else
            return longLittleEndian(bytes, begin);
    }

    public static float bytesToFloat(byte[] bytes, int begin) {
        return bytesToFloatOrdered(bytes, begin, false);
    }

    public static float bytesToFloatOrdered(byte[] bytes, int begin, boolean bigEndian) {
        if (bigEndian)
            return floatBigEndian(bytes, begin);
        else
            return floatLittleEndian(bytes, begin);
    }

    public static double bytesToDouble(byte[] bytes, int begin) {
        return bytesToDoubleOrdered(bytes, begin, false);
    }

    public static double bytesToDoubleOrdered(byte[] bytes, int begin, boolean bigEndian) {
        if (bigEndian)
            return doubleBigEndian(bytes, begin);
        else
            return doubleLittleEndian(bytes, begin);
    }

    public static String bytesToAscii(byte[] bytes) {
        return bytesToString(bytes, "ASCII");
    }

    /**
     * An unknown charset prints the trace and returns null; a null array is not caught and throws.
     */
    public static String bytesToString(byte[] bytes, String charset) {
        String tempString = null;
        try {
            tempString = new String(bytes, charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return tempString;
    }

    public static String readAsciiString(ByteBuffer buffer, int length) {
        return readString(buffer, "ASCII", length);
    }

    public static String readString(ByteBuffer buffer, String charset, int length) {
        byte[] tmpByteArray = new byte[length];
        buffer.get(tmpByteArray, 0, length);
        return bytesToString(tmpByteArray, charset);
    }

    /**
     * Reads character pairs, upper-cased first so lower-case input works; an odd last character is
     * dropped, so "ABC" gives the single byte 0xAB.
     */
    public static byte[] hexToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] tmpBytes = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            // A non-hex character maps to -1, so "G1" gives (-1 << 4) | 1 = -15, the byte 0xF1.
            tmpBytes[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }

        return tmpBytes;
    }

    /**
     * Upper-case only, matching the upper-cased input in hexToBytes.
     */
    private static final String hex = "0123456789ABCDEF";

    private static byte charToByte(char c) {
        return (byte) hex.indexOf(c);
    }


    private static final String lowerHex = "0123456789abcdef";

    /**
     * Writes two lower-case digits per byte, so {0x0A, -1} gives "0aff". The mask after the shift
     * drops sign-extension bits.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder r = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            r.append(lowerHex.charAt((b >> 4) & 0x0f));
            r.append(lowerHex.charAt(b & 0x0f));
        }
        return r.toString();
    }


    /**
     * Converts only the first length bytes; a length beyond the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String bytesToHexPrefix(byte[] bytes, int length) {
        StringBuilder r = new StringBuilder(length * 2);
        for (int i = 0; i < length; i++) {
            byte b = bytes[i];
            r.append(lowerHex.charAt((b >> 4) & 0x0f));
            r.append(lowerHex.charAt(b & 0x0f));
        }
        return r.toString();
    }

    /**
     * Reverses the order for packInt: bytes 78 56 34 12 give 0x12345678.
     */
    private static int intLittleEndian(byte[] bytes, int begin) {
        return packInt(bytes[begin + 3], bytes[begin + 2], bytes[begin + 1], bytes[begin]);
    }

    private static int intBigEndian(byte[] bytes, int begin) {
        return packInt(bytes[begin], bytes[begin + 1], bytes[begin + 2], bytes[begin + 3]);
    }

    private static short shortLittleEndian(byte[] bytes, int begin) {
        return packShort(bytes[begin + 1], bytes[begin]);
    }

    private static short shortBigEndian(byte[] bytes, int begin) {
        return packShort(bytes[begin], bytes[begin + 1]);
    }

    private static long longLittleEndian(byte[] bytes, int begin) {
        return packLong(bytes[begin + 7], bytes[begin + 6], bytes[begin + 5], bytes[begin + 4],
                bytes[begin + 3], bytes[begin + 2], bytes[begin + 1], bytes[begin]);
    }

    private static long longBigEndian(byte[] bytes, int begin) {
        return packLong(bytes[begin], bytes[begin + 1], bytes[begin + 2], bytes[begin + 3],
                bytes[begin + 4], bytes[begin + 5], bytes[begin + 6], bytes[begin + 7]);
    }

    /**
     * Example: little-endian bytes 00 00 80 3F form 0x3F800000, which is 1.0f.
     */
    private static float floatLittleEndian(byte[] bytes, int begin) {
        return Float.intBitsToFloat(intLittleEndian(bytes, begin));
    }

    private static float floatBigEndian(byte[] bytes, int begin) {
        return Float.intBitsToFloat(intBigEndian(bytes, begin));
    }

    private static double doubleLittleEndian(byte[] bytes, int begin) {
        return Double.longBitsToDouble(longLittleEndian(bytes, begin));
    }

    private static double doubleBigEndian(byte[] bytes, int begin) {
        return Double.longBitsToDouble(longBigEndian(bytes, begin));
    }

    public static void main(String[] args) {
        System.out.print("h");
    }

    /**
     * Each byte is masked with 0xff, because (byte) 0x80 would otherwise sign-extend to -128 and
     * set all higher bits.
     */
    private static int packInt(byte b3, byte b2, byte b1, byte b0) {
        return (b3 & 0xff) << 24 | (b2 & 0xff) << 16 | (b1 & 0xff) << 8 | (b0 & 0xff) << 0;
    }

    /**
     * Masking with 0xffL makes the shifts long shifts; with an int mask, a shift by 56 would work
     * modulo 32 and shift by only 24.
     */
    private static long packLong(byte b7, byte b6, byte b5, byte b4, byte b3, byte b2, byte b1, byte b0) {
        return (b7 & 0xffL) << 56
                | (b6 & 0xffL) << 48
                | (b5 & 0xffL) << 40
                | (b4 & 0xffL) << 32
                | (b3 & 0xffL) << 24
                | (b2 & 0xffL) << 16
                | (b1 & 0xffL) << 8
                | (b0 & 0xffL) << 0;
    }


    /**
     * The short cast discards the high byte's sign bits, but the low byte must be masked: high
     * 0x01 with low (byte) 0x80 gives 0x0180, 384, and would give -128 without the mask.
     */
    private static short packShort(byte highByte, byte lowByte) {
        return (short)(highByte << 8 | lowByte & 0xff);
    }
}
