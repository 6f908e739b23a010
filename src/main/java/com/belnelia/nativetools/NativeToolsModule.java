/*
 * Collects a hex string piece by piece from uni-app JavaScript calls and writes its decoded bytes
 * to a timestamped .avi file in the public Pictures directory. start creates the shared buffer,
 * sendData appends chunks to it, and convert checks it, decodes it through saveHexDataToFile and
 * hexStringToByteArray, and reports through the callback. The callback gets code 200 with the file
 * path, or code 400 with a message. Calls must come in that order, and convert leaves the buffer
 * as it is.
 */
package com.belnelia.nativetools;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class NativeToolsModule extends UniDestroyableModule {

    /**
     * Stays null until start runs, so start must come before sendData.
     */
    private StringBuilder mHexData = null;
    private String TAG = "YTBTOOL";
    private String version = "20250411";

    /**
     * 开始接收新的十六进制数据
     */
    @UniJSMethod(uiThread = false)
    public void start() {
        // Replaces any earlier buffer, which drops data from a previous transfer.
        mHexData = new StringBuilder();
    }

    /**
     * 追加一段十六进制数据
     * @param chunkData
     */
    @UniJSMethod(uiThread = false)
    public void sendData(String chunkData) {
        // Chunks are joined with no separator, so a chunk may end halfway through a byte as long
        // as the total length is even.
        mHexData.append(chunkData);
    }

    /**
     * 将已接收的十六进制数据保存为文件，并通过回调返回结果
     * @param uniCallback
     */
    @UniJSMethod(uiThread = false)
    public void convert(JSCallback uniCallback) {
        JSONObject nativeCallback = new JSONObject();
        if (mHexData == null || mHexData.length() <= 0) {
            nativeCallback.put("code", 400);
            nativeCallback.put("msg", "被转换的数据hexData为空" );
            uniCallback.invoke(nativeCallback);
            return;
        }
        // Each byte needs two hex digits, so an odd total such as 5 characters is rejected before
        // any file is created.
        if (mHexData.length() % 2 != 0) {
            nativeCallback.put("code", 400);
            nativeCallback.put("msg", "数据长度，不是偶数" );
            uniCallback.invoke(nativeCallback);
            return;
        }
        JSONObject data = new JSONObject();
        try {
            File imageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (!imageDir.exists()) {
                imageDir.mkdirs();
            }
            File outputFile = new File(imageDir, System.currentTimeMillis() + ".avi");
            saveHexDataToFile(mHexData.toString(), outputFile);
            //通知手机媒体库更新
            mUniSDKInstance.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(outputFile)));
            //nativeCallback回给uni-app
            data.put("code", 200);
            // The absolute path lets the JavaScript side locate the saved file.
            data.put("data", outputFile.getAbsolutePath());
            uniCallback.invoke(data);
        } catch (Exception e) {
            e.printStackTrace();
            // Failures in directory creation, decoding or writing all end here with code 400.
            data.put("code", 400);
            data.put("msg", "转换保存失败" );
            uniCallback.invoke(data);
        }
    }

    @Override
    public void destroy() {

    }

    /**
     * Decodes and writes at most 1,048,576 bytes at a time, so only one slice's byte array is held
     * at once. For example, 4,194,304 hex characters give 2,097,152 bytes, written as two slices
     * that read characters 0 to 2,097,152 and then 2,097,152 to 4,194,304.
     */
    private void saveHexDataToFile(String hexData, File outputFile) throws IOException {
        int byteLength = hexData.length() / 2; // 每2个字符表示一个字节
        int position = 0;
        int chunkSize = 1048576; // 每次处理1048576字节

        try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile))) {
            while (position < byteLength) {
                int end = Math.min(position + chunkSize, byteLength);
                String chunk = hexData.substring(position * 2, end * 2);
                byte[] chunkBytes = hexStringToByteArray(chunk);
                outputStream.write(chunkBytes);

                // Moves by a full chunk even after a shorter last slice; position then reaches or
                // passes byteLength and the loop stops.
                position += chunkSize; // 更新位置
            }
        }
    }

    // 将十六进制字符串转换为字节数组
    private byte[] hexStringToByteArray(String s) {
        int len = s.length();
        if (len % 2 != 0) {
            throw new IllegalArgumentException("Hex string must have even length");
        }
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // The first digit's value goes into the high four bits; for example, "A7" gives (10 <<
            // 4) + 7 = 167, which the cast stores as -89.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }
}
