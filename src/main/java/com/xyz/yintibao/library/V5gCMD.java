/*
 * Static helpers that finish single command frames and return them as hex strings, logging each
 * result. The frames they build end with a CRC-8 in the second-to-last byte and 0xFF in the last.
 * getCrc8CMD and getFeedPage write these two bytes into the array the caller passes.
 */
package com.xyz.yintibao.library;

import android.util.Log;

import com.xyz.yintibao.tools.ConvertUtils;

/**
 * description：该库为已封好的函数，直接使用即可。
 **/
public class V5gCMD {
    private static String TAG = "V5gCMD";
    /**
     * Default 10-byte feed frames that getFeedPage uses when no valid custom frame is given. dpi
     * 300 picks paper_300dpi, and any other dpi picks paper.
     */
    private static byte[] paper = new byte[]{(byte) 0x51, (byte) 0x78, (byte) 0xA1, (byte) 0x00, (byte) 0x02, (byte) 0x00, (byte) 0x30, (byte) 0x00, (byte) 0xF9, (byte) 0xff};
    private static byte[] paper_300dpi = new byte[]{(byte) 0x51, (byte) 0x78, (byte) 0xA1, (byte) 0x00,
            (byte) 0x02, (byte) 0x00,
            (byte) 0x48, (byte) 0x00,
            (byte) 0xF3, (byte) 0xff};

    /**
     * description：返回进行crc校验并加上ff停止位后的cmd。
     **/
    public static String getCrc8CMD(byte[] cmd, int startposition, int length) {
        // The caller chooses the CRC range. cmd needs at least two bytes, and the CRC and 0xFF
        // overwrite its last two bytes in place, so the caller's array changes.
        int initlength = cmd.length;
        byte checkValue = ConvertUtils.calcCrc8(cmd, startposition, length);
        cmd[initlength - 2] = checkValue;
        cmd[initlength - 1] = (byte) 0xff;
        String hexResult = ConvertUtils.BinaryToHexString(cmd);
        Log.i(TAG, "getCrc8CMD: " + hexResult);
        return hexResult;
    }


    /**
     * description：使用流控的方式进行打印
     **/
    public static String flowControl() {
        int initlength = 9;
        // The last two bytes start at zero and are filled with the CRC-8 of the single payload
        // byte at offset 6 and with 0xFF.
        byte[] printCmd = new byte[]{(byte) 0x51, (byte) 0x78, (byte) 0xAE, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
        byte checkValue = ConvertUtils.calcCrc8(printCmd, 6, 1);
        printCmd[initlength - 2] = checkValue;
        printCmd[initlength - 1] = (byte) 0xff;
        String hexResult = ConvertUtils.BinaryToHexString(printCmd);
        Log.i(TAG, "flowControl: " + hexResult);
        return hexResult;
    }


    /**
     * description：走纸
     **/
    public static String getFeedPage(int dpi, byte[] page) {
        Boolean hasCopy = true;
        // Only a 10-byte page counts as custom. A null page or any other length falls back to a
        // built-in frame, which is sent as it is without recomputing its CRC.
        if (page == null || page.length != 10) {
            hasCopy = false;
            if (dpi == 300) {
                page = paper_300dpi;
            } else {
                page = paper;
            }
        }
        if (hasCopy) {//如果是自定义值的话， 需要加上crc校验和结束符
            // A custom frame gets the CRC-8 of its two payload bytes at offsets 6 and 7, written
            // into the caller's array.
            page[8] = ConvertUtils.calcCrc8(page, 6, 2);
            page[9] = (byte) 0xff;
        }
        String paperString = ConvertUtils.BinaryToHexString(page);
        Log.i(TAG, "getFeedPage: " + paperString);
        return paperString;
    }


}
