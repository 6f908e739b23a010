/*
 * Builds the byte stream for one print job and returns it as a hex string. The frames it computes
 * start with 0x51 0x78 and a command byte, and end with a CRC-8 of their payload and 0xFF.
 * getGrayPrintData sends one gray byte per pixel. getPrintData instead turns the bitmap into 0/1
 * dots with bitmapToBWPix and packs eight dots per byte in eachLinePixToCmdB. Both paths put setup
 * frames such as quality, printLattice, mode and speed before the rows, then paper-feed frames
 * repeated per the model's paper count, then finishLattice and getDevState. Per-printer settings
 * come from getPrintMode, looked up by the name given to the constructor.
 */
package com.xyz.yintibao.library;

import android.content.Context;
import android.graphics.Bitmap;

import com.xyz.yintibao.tools.ConvertUtils;

import java.util.ArrayList;

import org.opencv.android.BaseLoaderCallback;

public class V5g {

    /**
     * These tables are indexed by a dot value of 0 or 1, and weightN[1] is 2 to the power N, so
     * weight7[1] sets bit 7 of a packed byte. Any other index falls outside the two-entry arrays.
     */
    private static int[] weight7 = new int[]{0, 128};
    private static int[] weight6 = new int[]{0, 64};
    private static int[] weight5 = new int[]{0, 32};
    private static int[] weight4 = new int[]{0, 16};
    private static int[] weight3 = new int[]{0, 8};
    private static int[] weight2 = new int[]{0, 4};
    private static int[] weight1 = new int[]{0, 2};

    private String TAG = "V5g";
    /**
     * Nine-byte frames that getQuality picks from the printQuality argument.
     */
    protected byte[] quality1 = new byte[]{(byte) 0x51, (byte) 0x78, (byte) 0xA4, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x31, (byte) 0x97, (byte) 0xFF};
    protected byte[] quality2 = new byte[]{(byte) 0x51, (byte) 0x78, (byte) 0xA4, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x32, (byte) 0x9E, (byte) 0xFF};
    protected byte[] quality3 = new byte[]{(byte) 0x51, (byte) 0x78, (byte) 0xA4, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x33, (byte) 0x99, (byte) 0xFF};
    protected byte[] quality4 = new byte[]{(byte) 0x51, (byte) 0x78, (byte) 0xA4, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x34, (byte) 0x8C, (byte) 0xFF};
    protected byte[] quality5 = new byte[]{(byte) 0x51, (byte) 0x78, (byte) 0xA4, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x35, (byte) 0x8B, (byte) 0xFF};

    /**
     * Ten-byte paper-feed frames. paper_300dpi is used when the model reports devdpi 300,
     * otherwise paper. Both have the same length, which the buffer sizing in getPrintData relies
     * on.
     */
    protected byte[] paper = new byte[]{(byte) 0x51, (byte) 0x78, (byte) 0xA1, (byte) 0x00, (byte) 0x02, (byte) 0x00, (byte) 0x30, (byte) 0x00, (byte) 0xF9, (byte) 0xff};
    protected byte[] paper_300dpi = new byte[]{(byte) 0x51, (byte) 0x78, (byte) 0xA1, (byte) 0x00,
            (byte) 0x02, (byte) 0x00,
            (byte) 0x48, (byte) 0x00,
            (byte) 0xF3, (byte) 0xff};

    protected byte[] updateDev = new byte[]{(byte) 0x51, (byte) 0x78, (byte) 0xA9, (byte) 0x00,
            (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xFF};
    /**
     * Appended as the last frame of both print streams.
     */
    protected byte[] getDevState = new byte[]{(byte) 0x51, (byte) 0x78, (byte) 0xA3, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xFF};
    protected byte[] getDevInfo = new byte[]{(byte) 0x51, (byte) 0x78, (byte) 0xA8, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xFF};

    /**
     * getPrintModel returns these for IMG_PRINT_TYPE and TEXT_PRINT_TYPE respectively.
     */
    protected byte[] print_img = new byte[]{(byte) 0x51, (byte) 0x78, (byte) 0xBE, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xFF};
    protected byte[] print_text = new byte[]{(byte) 0x51, (byte) 0x78, (byte) 0xBE, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x01, (byte) 0x07, (byte) 0xFF};

    //获取设备Id
    protected byte[] getDevId = new byte[]{(byte) 0x51, (byte) 0x78, (byte) 0xBB, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x01, (byte) 0x07, (byte) 0xFF};
    /**
     * printLattice opens the print data right after the quality frame, and finishLattice closes it
     * after the paper feeds.
     */
    protected byte[] printLattice = new byte[]{(byte) 0x51, (byte) 0x78, (byte) 0xA6, (byte) 0x00,
            (byte) 0x0B, (byte) 0x00,
            (byte) 0xAA, (byte) 0x55, (byte) 0x17, (byte) 0x38, (byte) 0x44, (byte) 0x5F,
            (byte) 0x5F, (byte) 0x5F, (byte) 0x44, (byte) 0x38, (byte) 0x2C,
            (byte) 0xA1, (byte) 0xFF};
    protected byte[] finishLattice = new byte[]{(byte) 0x51, (byte) 0x78, (byte) 0xA6, (byte) 0x00,
            (byte) 0x0B, (byte) 0x00,
            (byte) 0xAA, (byte) 0x55, (byte) 0x17, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x17, (byte) 0x11, (byte) 0xFF};

    private BaseLoaderCallback mOpenCVCallback;
    private Context context;
    private static V5g instance;
    private String deviceId = "";

    /**
     * Type codes that getPrintModel accepts.
     */
    private int TEXT_PRINT_TYPE = 0;
    private int IMG_PRINT_TYPE = 1;
    private int packageLength;
    private boolean hasWriteId = false;
    /**
     * Key passed to getPrintMode and ImageUtils.fitBitmap to pick per-printer settings.
     */
    private String bleName;

    public V5g(String bleName) {
        this.bleName = bleName;
    }

    /**
     * desc:获取灰度打印数据
     * params:[bitmap, speed, printQuality, eneragy]
     * return:java.lang.String
     */
    public String getGrayPrintData(final Bitmap bitmap, int speed, int printQuality, int eneragy) {
        StringBuilder builder = new StringBuilder();
        // Supplies the paper-feed count and the dpi used after the rows.
        PrinterModel.DataBean printMode = getPrintMode.getPrintMode(bleName);
        // Setup frames go first, in this order: quality, printLattice, energy, image mode, speed.
        builder.append(ConvertUtils.BinaryToHexString(getQuality(printQuality)));
        builder.append(ConvertUtils.BinaryToHexString(printLattice));
        builder.append(ConvertUtils.BinaryToHexString(getEnerageByte(eneragy)));//打印浓度
        builder.append(ConvertUtils.BinaryToHexString(getPrintModel(IMG_PRINT_TYPE)));
        builder.append(ConvertUtils.BinaryToHexString(getPrintSpeed(speed)));
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // getPixels fills row-major ARGB ints, so row i starts at i * width.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int red, green, blue;
        int pixel = 0;
        for (int i = 0; i < height; i++) {
            int dataSizeIndex = i * width;
            StringBuilder dataStrBuilder = new StringBuilder();
            for (int j = 0; j < width; j++) {
                pixel = pixels[dataSizeIndex + j];
                //分离三原色
                red = ((pixel & 0xff0000) >> 16);
                green = ((pixel & 0xff00) >> 8);
                blue = (pixel & 0xff);
                // Alpha is dropped, and only the three RGB bytes feed the gray conversion. Each
                // gray value becomes one payload byte, written as two hex digits.
                int grayData = ConvertUtils.RGB2Gray(red, green, blue);
                dataStrBuilder.append(ConvertUtils.byteToHex((byte) grayData));
            }
            // The row's hex is parsed back into bytes only to compute the CRC-8 over exactly this
            // row's payload. The CRC and FF are then appended to the row text.
            byte[] dataByte = ConvertUtils.hexString2Bytes(dataStrBuilder.toString());
            byte x = ConvertUtils.calcCrc8(dataByte, 0, dataByte.length);
            dataStrBuilder.append(ConvertUtils.BinaryToHexString(new byte[]{x})).append("FF");
            // Each row frame is this header with the row's byte count, low byte first, then the
            // row data, its CRC and FF.
            builder.append("5178A200").append(String.format("%02X%02X", width & 0xFF, (width >> 8) & 0xFF));
            // The header splits width into two bytes. For example, width 384 (0x180) gives "8001",
            // so a row can carry at most 65535 pixels.
            builder.append(dataStrBuilder.toString());
        }
        // Adds one feed frame per paper count. dpi 300 picks paper_300dpi, and any other value
        // picks paper.
        for (int i = 0; i < printMode.getPaperNum(); i++) {
            //如果打印该走纸
            if (printMode.getDevdpi() == 300) {
                builder.append(ConvertUtils.BinaryToHexString(paper_300dpi));//走纸
            } else {
                builder.append(ConvertUtils.BinaryToHexString(paper));//走纸
            }
        }
        builder.append(ConvertUtils.BinaryToHexString(finishLattice));//结束标记
        builder.append(ConvertUtils.BinaryToHexString(getDevState));//设备状态
        return builder.toString();
    }


    /**
     * desc:获取打印数据
     * params:[bitmap, speed, printQuality, energy]
     * return:java.lang.String
     */
    public String getPrintData(final Bitmap bitmap, int speed, int printQuality, int energy) {
        PrinterModel.DataBean printMode = getPrintMode.getPrintMode(bleName);
        // The bitmap is first resized by fitBitmap for this printer, and the resized width, not
        // the original one, sets the dots per row.
        Bitmap fitBitmap = ImageUtils.fitBitmap(bitmap,bleName);
        packageLength = printLattice.length + 9;//9有一些前面的固定字符串
        // Mode 1 is IMG_PRINT_TYPE. The returned array already holds the optional energy frame,
        // the mode and speed frames, and every row frame.
        byte[] imgData = eachLinePixToCmdB(bitmapToBWPix(fitBitmap), energy, speed, fitBitmap.getWidth(), 1);
        // The size must equal the sum of every block copied below. getPrintSpeed(25) only counts
        // the fixed 9-byte length of a speed frame, and paper.length covers either feed frame
        // because both are 10 bytes.
        byte[] finalData = new byte[imgData.length + paper.length * printMode.getPaperNum() + getQuality(printQuality).length + printLattice.length + finishLattice.length + getPrintSpeed(25).length + getDevState.length];
        //打印质量
        byte[] quality = getQuality(printQuality);
        // Each copy writes at index and then moves index to endIndex. The order of these blocks is
        // therefore the frame order sent: quality, printLattice, image data, speed, feeds,
        // finishLattice, getDevState.
        int index = 0;
        int endIndex = quality.length;
        System.arraycopy(quality, 0, finalData, index, endIndex);
        index = endIndex;
        endIndex = index + printLattice.length;
        System.arraycopy(printLattice, 0, finalData, index, printLattice.length);
        index = endIndex;
        endIndex = index + imgData.length;
        System.arraycopy(imgData, 0, finalData, index, imgData.length);
        index = endIndex;
        // A second speed frame follows the image data.
        byte[] printSpeed = getPrintSpeed(speed);
        endIndex = index + printSpeed.length;
        System.arraycopy(printSpeed, 0, finalData, index, printSpeed.length);
        index = endIndex;
        //走纸
        for (int i = 0; i < printMode.getPaperNum(); i++) {
            //如果打印该走纸
            if (printMode.getDevdpi() == 200) {
                // dpi 200 and any value other than 300 both use the 10-byte paper frame.
                endIndex = index + paper.length;
                System.arraycopy(paper, 0, finalData, index, paper.length);
            } else if (printMode.getDevdpi() == 300) {
                endIndex = index + paper_300dpi.length;
                System.arraycopy(paper_300dpi, 0, finalData, index, paper_300dpi.length);
            } else {
                endIndex = index + paper.length;
                System.arraycopy(paper, 0, finalData, index, paper.length);
            }
            index = endIndex;
        }
        endIndex = index + finishLattice.length;
        System.arraycopy(finishLattice, 0, finalData, index, finishLattice.length);
        index = endIndex;
        endIndex = index + getDevState.length;
        System.arraycopy(getDevState, 0, finalData, index, getDevState.length);
        return ConvertUtils.BinaryToHexString(finalData);
    }

    /**
     * Values 1 to 4 select quality1 to quality4. Any other value, including 0 or a negative, gets
     * quality5.
     */
    private byte[] getQuality(int type) {
        if (1 == type) {
            return quality1;
        } else if (2 == type) {
            return quality2;
        } else if (3 == type) {
            return quality3;
        } else if (4 == type) {
            return quality4;
        } else {
            return quality5;
        }

    }


    /**
     * src holds one byte per pixel, row-major, and must contain only 0 or 1 because those values
     * index the weight tables. Each row is packed into nWidth / 8 bytes, so pixels past the last
     * full group of eight are dropped. The result starts with the optional energy frame, then the
     * mode and speed frames, then one frame per row.
     */
    private byte[] eachLinePixToCmdB(byte[] src, int eneragy, int speed, int nWidth,
                                     int nMode) {
        int dataLen = 0;
        int srcIndex = 0;
        int nHeight = src.length / nWidth;
        int width = nWidth / 8;
        ArrayList<Byte> data = new ArrayList<>();
        ArrayList<Byte> leftData = new ArrayList<>();
        byte[] response;
        int orderIndex = 0;
        // With nonzero energy, the 10-byte energy frame comes first. With zero energy it is left
        // out, and the fixed prefix shrinks from 28 bytes (10 + 9 + 9) to 18.
        if (eneragy != 0) {
            // The buffer is sized from one byte per pixel, which leaves room to spare, and is
            // trimmed to dataLen at the end.
            response = new byte[nWidth * nHeight + 28];
            byte[] eneragyByte = getEnerageByte(eneragy);
            System.arraycopy(eneragyByte, 0, response, orderIndex, eneragyByte.length);
            orderIndex += 10;
            packageLength += 10;
        } else {
            response = new byte[nWidth * nHeight + 18];
        }
        System.arraycopy(getPrintModel(nMode), 0, response, orderIndex, getPrintModel(nMode).length);
        orderIndex += getPrintModel(nMode).length;
        packageLength += getPrintModel(nMode).length;
        byte[] printSpeed = getPrintSpeed(speed);
        System.arraycopy(printSpeed, 0, response, orderIndex, printSpeed.length);
        orderIndex += 9;
        packageLength += 9;
        for (int i = 0; i < nHeight; i++) {
            dataLen += 8;
            leftData.clear();
            data.clear();
            leftData.clear();
            // Row i of src starts at i * nWidth. The 0xFF marker added next keeps data non-empty
            // and is skipped when the row is copied into its frame.
            srcIndex = i * nWidth;
            //起始数据位
            data.add((byte) 0xff);
            for (int j = 0; j < width; j++) {
                // The first pixel of each group becomes bit 0 and the eighth becomes bit 7. For
                // example, dots 1,0,0,0,0,0,0,1 give 1 + 128 = 129 (0x81).
                int k = (weight7[src[srcIndex + 7]] + weight6[src[srcIndex + 6]] + weight5[src[srcIndex + 5]] + weight4[src[srcIndex + 4]] + weight3[src[srcIndex + 3]] +
                        weight2[src[srcIndex + 2]] + weight1[src[srcIndex + 1]] + src[srcIndex]);
                data.add((byte) k);
                srcIndex = srcIndex + 8;
            }
            if (data.size() > 0) {
                byte[] cByte = new byte[data.size()];
                for (int m = 0; m < data.size(); m++) {
                    cByte[m] = data.get(m);
                }
                // dataLen grows by the row's byte count plus the 8 frame bytes added at the top of
                // the loop, matching orderIndex's advance of 8 + width.
                dataLen += data.size() - 1;

                //行数据头
                response[orderIndex] = 0x51;
                response[orderIndex + 1] = 0x78;
                response[orderIndex + 2] = (byte) 0xA2;
                response[orderIndex + 3] = 0x00;
                // The row byte count fills a single length byte, taken from a hex round trip of
                // width, and the high length byte stays 0.
                response[orderIndex + 4] = ConvertUtils.hexString2Bytes(Integer.toHexString(width))[0];
                response[orderIndex + 5] = 0x00;
                // The payload starts after the 6-byte header. The CRC-8 of exactly width payload
                // bytes follows it, then 0xFF, so each row frame is 8 + width bytes.
                int dataIndex = orderIndex + 6;
                //跳过起始数据位，拷贝本行点阵数据
                System.arraycopy(cByte, 1, response, dataIndex, cByte.length - 1);
                //加上crc校验和结束符
                response[dataIndex + width] = ConvertUtils.calcCrc8(response, dataIndex, width);
                response[orderIndex + 7 + width] = (byte) 0xff;
                orderIndex += 8 + width;
                packageLength += 8 + width;
            }
        }

        byte[] result;
        if (eneragy != 0) {
            // For example, nWidth 384 gives width 48 and 56 bytes per row, so two rows with
            // nonzero energy give 2 * 56 + 28 = 140 bytes.
            dataLen += 28;
            result = new byte[dataLen];
        } else {
            dataLen += 18;
            result = new byte[dataLen];
        }
        // Only the filled prefix of response is copied out.
        System.arraycopy(response, 0, result, 0, result.length);
        return result;
    }

    /**
     * Builds a 10-byte frame with a two-byte payload at offsets 6 and 7, taken from the hex
     * conversion of eneragy with the second byte placed first. The CRC-8 of those two bytes goes
     * at 8 and 0xFF at 9.
     */
    private byte[] getEnerageByte(int eneragy) {
        byte[] eneragyByte = new byte[]{0x51, 0x78, (byte) 0xAF,
                0x00, 0x02, 0x00,
                ConvertUtils.hexString2Bytes(Integer.toHexString(eneragy))[1],
                ConvertUtils.hexString2Bytes(Integer.toHexString(eneragy))[0],
                0x00, 0x00};
        eneragyByte[8] = ConvertUtils.calcCrc8(eneragyByte, 6, 2);
        eneragyByte[9] = (byte) 0xFF;
        return eneragyByte;
    }

    /**
     * Builds a nine-byte frame with one payload byte at offset 6, its CRC-8 at 7 and 0xFF at 8.
     * The length is 9 whatever the speed.
     */
    private byte[] getPrintSpeed(int speed) {
        byte[] printSpeed = new byte[]{0x51, 0x78, (byte) 0xBD,
                0x00, 0x01, 0x00, ConvertUtils.hexString2Bytes(Integer.toHexString(speed))[0], 0x00, (byte) 0xFF};
        printSpeed[7] = ConvertUtils.calcCrc8(printSpeed, 6, 1);
        printSpeed[8] = (byte) 0xFF;
        return printSpeed;
    }

    /**
     * Type 0 gives print_text, 1 gives print_img, and anything else gives null. Both callers here
     * pass IMG_PRINT_TYPE.
     */
    private byte[] getPrintModel(int type) {
        if (type == TEXT_PRINT_TYPE) {
            return print_text;
        } else if (IMG_PRINT_TYPE == type) {
            return print_img;
        }
        return null;
    }

    private void dataTrim(int n, byte common0, ArrayList<Byte> data) {
        while (n > 127) {
            String hex = toBinary(127);
            String common0Str = common0 + "";
            if (hex.length() < 8) {
                int space = 7 - hex.length();
                for (int i = 0; i < space; i++) {
                    common0Str = common0Str + '0';
                }
            }
            String binaryStr = common0Str + hex;
            byte[] byteBytes = conver2HexToByte(binaryStr);
            data.add(byteBytes[0]);
            n = n - 127;
        }

        if (n > 0) {
            String hex = toBinary(n);
            String common0Str = common0 + "";
            if (hex.length() < 8) {
                int space = 7 - hex.length();
                for (int i = 0; i < space; i++) {
                    common0Str = common0Str + '0';
                }
            }
            byte[] byteBytes = conver2HexToByte(common0Str + hex);
            data.add(byteBytes[0]);
        }
    }

    /**
     * 将二进制字符串转换成字节
     *
     * @param hex2Str
     * @return
     */
    private byte[] conver2HexToByte(String hex2Str) {
        String[] temp = hex2Str.split(",");
        byte[] b = new byte[temp.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = Long.valueOf(temp[i], 2).byteValue();
        }
        return b;
    }

    private String toBinary(int x) {
        String result = "";
        while (x != 0) {
            result = x % 2 + result;
            x = x / 2;
        }
        return result;
    }

    /**
     * Only pixels equal to -1, that is opaque pure white 0xFFFFFFFF, become 0. Every other colour
     * becomes 1, a dot, including near-white such as 0xFFFEFEFE and transparent pixels.
     */
    private byte[] bitmapToBWPix(Bitmap mBitmap) {
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        int[] pixels = new int[width * height];
        byte[] data = new byte[width * height];
        mBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        //白色像素为0，其余为1
        for (int i = 0; i < mBitmap.getHeight(); i++) {
            for (int j = 0; j < mBitmap.getWidth(); j++) {
                if (pixels[i * mBitmap.getWidth() + j] == -1) {
                    data[i * mBitmap.getWidth() + j] = (byte) 0;
                } else {
                    data[i * mBitmap.getWidth() + j] = (byte) 1;
                }
            }
        }
        return data;
    }


    private void format_K_threshold(int[] orgpixels, int xSize, int ySize, byte[] desPixels) {
        int i, j, gray;
        int width = xSize;
        int height = ySize;
        int k = 0;
        int average = 0;

        for (i = 0; i < height; ++i) {
            for (j = 0; j < width; ++j) {
                average += orgpixels[k++] & 0xff;
            }
        }
        average = (int) (average / height / width) - 13;
        // 实行转二值化
        k = 0;
        for (i = 0; i < height; ++i) {
            for (j = 0; j < width; ++j) {
                gray = orgpixels[k] & 0xff;
                if (gray == 0) {
                    desPixels[k] = 1;
                } else if (gray > average) {
                    desPixels[k] = 0;
                } else {
                    desPixels[k] = 1;
                }
                k++;
            }
        }
    }

}
