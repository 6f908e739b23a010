/*
 * Wraps a native zlib helper library and adds a hex formatter for byte arrays.
 */
package com.belnelia.zlibhelper;

public class ZlibTool {


    static {
        // Runs when the class is first loaded, so the library is in place before either native
        // method runs.
        System.loadLibrary("zlibhelper");
    }

    // 声明native方法进行压缩
    public static native byte[] compressData(byte[] input, int inputLen);

    // 声明native方法进行解压
    public static native byte[] decompressData(byte[] input, int inputLen);

    // 输出byte数组的十六进制形式
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) return "null";
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two uppercase digits plus a space, and trim removes the final
            // space; for example, {0x1F, -1} gives "1F FF".
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }
}
