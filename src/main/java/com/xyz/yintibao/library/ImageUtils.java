/*
 * Static bitmap helpers for printing, sized by PrinterModel definitions. fitBitmap scales an image
 * to a model's print width, and getPrintHeight turns a pixel height into print units using the
 * model's oneLength. convertGreyImgByFloyd greys an image with toGray and then dithers it to pure
 * black and white. printText instead binarizes with OpenCV adaptive thresholding, and returns the
 * input unchanged when OpenCV cannot run.
 */
package com.xyz.yintibao.library;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class ImageUtils {
    private static ImageUtils instance;

    private ImageUtils() {
        // cannot be instantiated
        throw new UnsupportedOperationException("u can't instantiate me...");
    }


    /**
     * 根据输入图像以及打印机型号调整图片
     *
     * @param srcBitmap 待打印的图片
     * @param modelKey  打印机型号key
     * @return
     */
    protected static Bitmap fitBitmap(Bitmap srcBitmap, String modelKey) {
        if (srcBitmap == null)
            throw new NullPointerException("Bitmap must not be null");
        // An unknown key makes getModel return null, so the following line throws
        // NullPointerException.
        PrinterModel.DataBean modelBean = PrinterModel.getModel(modelKey);
        int printSize = modelBean.getPrintSize();
        // None of the four models built by getModel has size 4 or 8, so for them the full print
        // size is used.
        if (modelBean.getSize() == 8 || modelBean.getSize() == 4) {
            printSize = (int) (printSize * 0.7);
        }
        int bmpWidth = srcBitmap.getWidth();
        int bmpHeight = srcBitmap.getHeight();

        Matrix matrix = new Matrix();
        // One factor scales both axes, so the aspect ratio is kept: a 1000x500 image at print size
        // 384 becomes about 384x192.
        float scaleWidth = ((float) printSize) / bmpWidth;
        matrix.postScale(scaleWidth, scaleWidth);

        return Bitmap.createBitmap(srcBitmap, 0, 0, bmpWidth, bmpHeight, matrix, true);
    }

    /**
     * 获取打印Bitmap对应的高度
     *
     * @param bitmap      打印的图像
     * @param printerName 打印机名称
     * @return 高度
     */
    public static int getPrintHeight(Bitmap bitmap, String printerName) {
        if (bitmap == null)
            throw new NullPointerException("Bitmap must not be null");
        PrinterModel.DataBean dataBean = PrinterModel.getModel(printerName);
        // Rescales only when the width differs from the model's print size.
        if (bitmap.getWidth() != dataBean.getPrintSize()) {
            bitmap = fitBitmap(bitmap, printerName);
        }
        if (bitmap == null)
            return 0;
        // Divides the height by oneLength and by 10, then rounds up: 800 pixels with oneLength 8
        // gives 10, and 805 gives 11.
        return (int) Math.ceil(((double) bitmap.getHeight() / dataBean.getOneLength() / 10.0));
    }


    /**
     * 获取打印Bitmap对应的高度
     *
     * @param bitmapheight     Bitmap的高度
     * @param printerName 打印机名称
     * @return 高度
     */
    public static int getPrintHeight(double bitmapheight, String printerName) {
        // A zero height is rejected with NullPointerException; negative heights pass through.
        if (0f == bitmapheight)
            throw new NullPointerException("height must not be 0");

        PrinterModel.DataBean dataBean = PrinterModel.getModel(printerName);

        return (int) Math.ceil((bitmapheight / dataBean.getOneLength() / 10.0));
    }

    /**
     * 获取经过模式处理后的Bitmap，用于打印
     *
     * @param srcBitmap 待打印的图片
     * @return
     */
    public static Bitmap getImageModelBitmap(Bitmap srcBitmap) {
        return convertGreyImgByFloyd(srcBitmap);
    }

    /**
     * 二值化处理
     */
    public static Bitmap convertGreyImgByFloyd(Bitmap img) {
        if (img == null)
            throw new NullPointerException("Bitmap must not be null");
        // Zero saturation makes the red, green and blue channels equal, so reading only red gives
        // the grey level.
        Bitmap bitmap = toGray(img, false);
        int width = bitmap.getWidth();         // 获取位图的宽
        int height = bitmap.getHeight();       // 获取位图的高
        int alpha = 0xFF << 24;
        int threshold = 128;
        int pixColor;
        int pixR;
        int newR;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Kept as int so that diffused error can push values below 0 or above 255 without
        // clipping.
        int[] gray = new int[width * height];
        for (int i = 0; i < height; i++)  //矩阵第i行
        {
            for (int j = 0; j < width; j++)//矩阵第j列
            {
                int grey = pixels[width * i + j];
                int red = ((grey & 0x00FF0000) >> 16);

                gray[width * i + j] = red;
            }
        }
        for (int i = 0; i < height; i++) {
            boolean bErr = i < (height - 1);
            for (int j = 0; j < width; j++) {
                boolean hasLeft = j > 0;
                boolean hasRight = j < (width - 1);
                pixColor = gray[width * i + j];
                pixR = pixColor;
                // The threshold is applied to the grey value plus any error already diffused into
                // it, not to the original pixel.
                if ((pixR) >= threshold) {
                    newR = 255;
                } else {
                    newR = 0;
                }
                pixColor = pixR - newR;
                // Writes black or white into all three channels with full alpha, whatever the
                // original alpha was.
                pixels[width * i + j] = alpha + (newR << 16) + (newR << 8) + newR;
                // 将误差扩散到右、左下、下、右下的相邻像素
                if (hasRight) {
                    gray[width * i + 1 + j]
                            += 7 * pixColor / 16;
                }
                if (hasLeft && bErr) {
                    gray[width * (i + 1) + j - 1]
                            += 3 * pixColor / 16;
                }
                if (bErr) {
                    gray[width * (i + 1) + j]
                            += 5 * pixColor / 16;
                }
                if (hasRight && bErr) {
                    gray[width * (i + 1) + j + 1]
                            += pixColor / 16;
                }
            }
        }
        // Pure black and white are exact in RGB_565, so the smaller format loses nothing.
        Bitmap newBmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        newBmp.setPixels(pixels, 0, width, 0, 0, width, height);
        return newBmp;
    }

    /**
     * 转为灰度图
     */
    protected static Bitmap toGray(Bitmap src, boolean recycle) {
        if (src == null)
            throw new NullPointerException("Bitmap must not be null");
        // The output copies the source size and config, and the source is drawn through the
        // zero-saturation filter.
        Bitmap dst = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
        Canvas canvas = new Canvas(dst);
        Paint paint = new Paint();
        ColorMatrix saturation = new ColorMatrix();
        saturation.setSaturation(0f);
        paint.setColorFilter(new ColorMatrixColorFilter(saturation));
        canvas.drawBitmap(src, 0f, 0f, paint);
        // The source is recycled only when asked, and never when it is the same object as the
        // result.
        if (recycle) {
            if (!src.isRecycled() && dst != src)
                src.recycle();
        }
        return dst;
    }

    public static Bitmap printTextBitmap(Bitmap bitmap, boolean isDark) {
        return printText(bitmap, isDark);
    }

    protected static Bitmap printText(Bitmap src, boolean isDark) {
        if (src == null) return null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Re-encoding as PNG and decoding to RGB_565 gives OpenCV a bitmap in a format it
            // converts directly.
            src.compress(Bitmap.CompressFormat.PNG, 100, baos);
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap isrc = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size(), decodeOptions);
            Mat labImg = new Mat();
            Mat grayImg = new Mat();
            Utils.bitmapToMat(isrc, labImg);
            Imgproc.cvtColor(labImg, grayImg, Imgproc.COLOR_RGB2GRAY);

            // Each pixel becomes 255 if it is above the Gaussian-weighted mean of its 51x51
            // neighbourhood minus 18, otherwise 0, which handles uneven lighting better than a
            // fixed threshold.
            Imgproc.adaptiveThreshold(grayImg, grayImg, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, 51, 18);

            Bitmap bitmap = Bitmap.createBitmap(grayImg.cols(), grayImg.rows(), Bitmap.Config.RGB_565);
            Utils.matToBitmap(grayImg, bitmap);
            return bitmap;
        } catch (UnsatisfiedLinkError | NullPointerException e) {
            return src;
        }
    }

}
