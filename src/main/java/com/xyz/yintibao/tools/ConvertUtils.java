package com.xyz.yintibao.tools;

/**
 * Hex text, bytes, the printer frames' CRC-8 and the gray level of a colour.
 */
public class ConvertUtils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** Two hex digits a byte; an odd count is read with a leading 0, so "12c" gives 01 2C. */
    public static byte[] hexString2Bytes(String hex) {
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Upper-case hex, two digits a byte. */
    public static String BinaryToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(byteToHex(b));
        }
        return hex.toString();
    }

    public static String byteToHex(byte b) {
        return new String(new char[]{HEX[(b >> 4) & 0xF], HEX[b & 0xF]});
    }

    /** CRC-8 with polynomial 0x07 and initial value 0 over len bytes from offset. */
    public static byte calcCrc8(byte[] data, int offset, int len) {
        int crc = 0;
        for (int i = offset; i < offset + len; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? (crc << 1) ^ 0x07 : crc << 1;
            }
        }
        return (byte) crc;
    }

    /** BT.601 luma, truncated: pure red gives 76. */
    public static int RGB2Gray(int r, int g, int b) {
        return (int) (0.299 * r + 0.587 * g + 0.114 * b);
    }
}
