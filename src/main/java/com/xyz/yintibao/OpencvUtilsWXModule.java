/*
 * Receives image jobs from Weex JavaScript and loads each image through OpenCV, downloading http
 * paths first. It rotates, resizes and pads the image on white, then binarizes it, dithers it or
 * keeps it gray according to print_mode. The result is either saved under the images folder of the
 * external cache or encoded as a hex command string chosen by the model value. Each @JSMethod
 * stores its callback in the jsCallback field before any other step, because debug(), reached
 * through imagePathToBitmap and other helpers, sends progress messages through that field. Most
 * steps call OpenCV, so initOpenCV must first have loaded the native library. Replies are JSON
 * objects with code 0 plus a path or hex string, or code -1, and the isInitDebug flag decides
 * whether the filters run at all.
 */
package com.xyz.yintibao;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.obraren.minilzohelper.MinilzoTool;
import com.xyz.yintibao.library.HexInfo;
import com.xyz.yintibao.library.ProcessPictures;
import com.xyz.yintibao.library.V5g;
import com.xyz.yintibao.library.V5gCMD;
import com.xyz.yintibao.tools.ConvertUtils;
import com.xyz.yintibao.tools.OperationEnum;
import com.belnelia.zlibhelper.ZlibTool;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class OpencvUtilsWXModule extends WXSDKEngine.DestroyableModule implements OperationEnum {
    /**
     * Log tag shared by every Log.i call in the class.
     */
    public static String TAG = "YINTIBAO";
    /**
     * Echoed as "version" in the replies of grayFilter, v8sIndex, v8sPrintImage and the two
     * command builders.
     */
    private String version = "2026040101";
    /**
     * Nothing in the class assigns this flag, so it stays true. When it is false, the filters
     * return their input, bitmapToMat returns an empty Mat, and threshold(Mat) and
     * fixedThreshBinary1 return null.
     */
    private boolean isInitDebug = true;
    /**
     * Remembers a successful load, so the native library is loaded only once. After a failed load
     * the flag stays false and the next initOpenCV call tries again.
     */
    private boolean opencvInit = false;
    /**
     * Appended after each compressed gray frame when neddAddSplitSymbol is true, so the JavaScript
     * side can split the returned hex back into frames.
     */
    private String hexSplitSymbol = "#@";

    /**
     * Loads the OpenCV native library if it is not loaded yet. Replies code 0 when it is available
     * and -1 when loading failed, with no version field.
     */
    @JSMethod(uiThread = false)
    public void initOpenCV(JSCallback jsCallback) {
        if (!opencvInit) {
            opencvInit = OpenCVLoader.initDebug();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", opencvInit ? 0 : -1);
        jsCallback.invoke(jsonObject);
    }

    /**
     * Callback of the call in progress. Each JS method overwrites it first, and debug() sends
     * through it, so any method that reaches debug() must have set it beforehand.
     */
    private JSCallback jsCallback;

    /**
     * Prepares an image for preview: optional rotation, an optional exact resize, then the filter
     * named by print_mode. The result is saved as a JPEG whose path is returned under "image".
     */
    @JSMethod(uiThread = false)
    public void index(JSONObject jsondata, JSCallback jsCallback) {
        // Set here because the jsondata log a few lines down calls debug(), which sends through
        // this field.
        this.jsCallback = jsCallback;
        JSONObject json_object = new JSONObject();
        String image_path = jsondata.getString("image_path");
        String print_mode = jsondata.getString("print_mode");
        // Optional keys: deg 0 skips rotation, and a width or height of 0 skips resizing.
        // gammaValue -1 lets the filters pick a gamma, and binaryValue defaults to 127.
        int deg = jsondata.containsKey("deg") ? jsondata.getInteger("deg") : 0;
        int width = jsondata.containsKey("width") ? jsondata.getInteger("width") : 0;
        int height = jsondata.containsKey("height") ? jsondata.getInteger("height") : 0;
        boolean textModelPrehandle = jsondata.containsKey("textModelPrehandle") ? jsondata.getBoolean("textModelPrehandle") : false;
        float gammaValue = jsondata.containsKey("gammaValue") ? jsondata.getFloatValue("gammaValue") : -1;
        int binaryValue = jsondata.containsKey("binaryValue") ? jsondata.getInteger("binaryValue") : 127;
        debug("jsondata", jsondata.toString());
        // Loaded with toGray true, so every mode starts from a gray image held in an RGB_565
        // bitmap with equal red, green and blue.
        Bitmap bitmap = imagePathToBitmap(image_path, true);
        if (deg != 0) {
            bitmap = rotateBitmap(bitmap, deg);
        }
        // Both sides must be positive. The resize ignores aspect ratio, so an 800x600 image with
        // width 384 and height 100 comes out stretched to 384x100.
        if (width > 0 && height > 0) {
            bitmap = resize(bitmap, width, height);
        }
        // A print_mode that matches none of the four names leaves the rotated and resized gray
        // image as it is and saves that.
        if (print_mode.equals("image")) {
            bitmap = getFlyodBitmap(bitmap);
        } else if (print_mode.equals("text")) {
            // textModelPrehandle runs the ProcessPictures steps before the background flattening.
            // Without it, the plain adaptive threshold runs on the flattened image.
            if (textModelPrehandle) {
                bitmap = adaptiveThresholdNew(bitmap, gammaValue);
            } else {
                bitmap = adaptiveThreshold(bitmap);
            }
        } else if (print_mode.equals("original")) {
            bitmap = threshold(bitmap);
        } else if ("label_text".equals(print_mode)) {
            // Passes -1 rather than gammaValue, so label_text here always takes its gamma from the
            // image. binaryValue is the fixed cut, 127 by default.
            bitmap = fixedThreshBinary(bitmap, binaryValue, -1);
        }
        // save_image returns null when writing throws, and that becomes code -1 in the reply.
        String save_path = save_image(bitmap);
        if (save_path == null || save_path.isEmpty()) {
            json_object.put("code", -1);
        } else {
            json_object.put("code", 0);
            json_object.put("image", save_path);
        }
        this.jsCallback.invoke(json_object);
    }

    /**
     * Converts the image to single-channel gray and saves it as a JPEG. Any exception becomes code
     * -1 with the exception text under "msg", and the version is added in both cases.
     */
    @JSMethod(uiThread = false)
    public void grayFilter(JSONObject jsondata, JSCallback jsCallback) {
        this.jsCallback = jsCallback;
        JSONObject json_object = new JSONObject();
        String image_path = jsondata.getString("image_path");
        Mat mat = new Mat();
        Mat callback_mat = new Mat();
        try{
            Bitmap bitmap = imagePathToBitmap(image_path, true);
            // Utils.bitmapToMat reallocates this Mat as four-channel RGBA, which is why the
            // conversion below uses a BGRA code.
            mat = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC3);
            Utils.bitmapToMat(bitmap, mat);
            Imgproc.cvtColor(mat, callback_mat, Imgproc.COLOR_BGRA2GRAY);
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            Bitmap bitmap_black = null;
            // After the gray conversion callback_mat has one channel, so the ARGB_8888 branch is
            // taken and matToBitmap spreads the gray value into every colour.
            if (callback_mat.channels() == 3) {
                bitmap_black = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            } else {
                bitmap_black = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            Utils.matToBitmap(callback_mat, bitmap_black);
            String save_path = save_image(bitmap_black);
            // Both bitmaps are recycled only after save_image has written the file, since the
            // write reads their pixels.
            bitmap_black.recycle();
            bitmap.recycle();
            if (save_path == null || save_path.isEmpty()) {
                json_object.put("code", -1);
            } else {
                json_object.put("code", 0);
                json_object.put("image", save_path);
            }
        }catch (Exception e) {
            json_object.put("code", -1);
            json_object.put("msg", e.toString());
        }
        // The Mats are released after the try block, so the success path and the exception path
        // both free them.
        mat.release();
        callback_mat.release();
        json_object.put("version", version);
        jsCallback.invoke(json_object);
    }

    /**
     * Rotates the image, resizes it to the requested size and dithers it with the gamma picked
     * from mean brightness, then saves a gray PNG.
     */
    @JSMethod(uiThread = false)
    public void v8sIndex(JSONObject jsondata, JSCallback jsCallback) {
        this.jsCallback = jsCallback;
        String image_path = jsondata.getString("image_path");
        // deg, width and height are required. getInteger returns null for an absent key, and
        // unboxing that null into an int throws.
        int deg = jsondata.getInteger("deg");
        int width = jsondata.getInteger("width");
        int height = jsondata.getInteger("height");
        debug("jsondata", jsondata.toString());
        Bitmap bitmap = imagePathToBitmap(image_path, true);
        if (deg != 0) {
            bitmap = rotateBitmap(bitmap, deg);
        }
        // Unlike in index, this resize is not guarded, so width and height must be usable sizes.
        bitmap = resize(bitmap, width, height);
        bitmap = getFlyodBitmap(bitmap);
        // The two-argument save_image converts to gray before writing, and the "png" extension
        // makes imwrite produce a PNG file.
        String save_path = save_image(bitmap, "png");
        JSONObject json_object = new JSONObject();
        if (save_path == null || save_path.isEmpty()) {
            json_object.put("code", -1);
        } else {
            json_object.put("code", 0);
            json_object.put("image", save_path);
        }
        json_object.put("version", version);
        this.jsCallback.invoke(json_object);
    }

    /**
     * Builds the dithered preview for a given scale and offset. The image is fitted to
     * modified_px, shrunk by scale, placed at left and top on a white canvas, dithered and saved
     * as a PNG.
     */
    @JSMethod(uiThread = false)
    public void v8sPrintImage(JSONObject jsondata, JSCallback jsCallback) {
        this.jsCallback = jsCallback;
        debug("hex", "start");
        String image_path = jsondata.getString("image_path");
        double scale = jsondata.getDouble("scale");
        int left = jsondata.getInteger("left");
        int top = jsondata.getInteger("top");
        int rotate = jsondata.getInteger("rotate");
        int modified_px = jsondata.getInteger("modified_px");
        Bitmap bitmap = imagePathToBitmap(image_path, true);
        if (rotate != 0) {
            bitmap = rotateBitmap(bitmap, rotate);
        }
        // Fits the width to modified_px times scale and keeps the aspect ratio. A 1000x500 image
        // with modified_px 384 and scale 0.5 gets height 384*500/1000 = 192, then 96, and width
        // 192.
        if (bitmap.getWidth() != modified_px || scale < 1) {
            int new_width = (int) (modified_px * scale);
            int new_height = modified_px * bitmap.getHeight() / bitmap.getWidth();
            new_height = (int) (new_height * scale);
            bitmap = resize(bitmap, new_width, new_height);
        }
        // Only a scale below 1 needs padding back to full width. In the 192x96 example, the image
        // is drawn at (left, top) on a white canvas 384 wide and 96 + top tall.
        if (scale < 1) {
            bitmap = getScaleBitmap(bitmap, modified_px, left, top);
        }
        bitmap = getFlyodBitmap(bitmap);
        String save_path = save_image(bitmap, "png");
        // Recycled only after the PNG exists on disk.
        bitmap.recycle();
        JSONObject json_object = new JSONObject();
        if (save_path == null || save_path.isEmpty()) {
            json_object.put("code", -1);
        } else {
            json_object.put("code", 0);
            json_object.put("image", save_path);
        }
        json_object.put("version", version);
        this.jsCallback.invoke(json_object);
    }

    /**
     * Stacks the images named in image_path from top to bottom into one JPEG and returns its path
     * under "save_path".
     */
    @JSMethod(uiThread = false)
    public void merge(JSONObject jsondata, JSCallback jsCallback) {
        this.jsCallback = jsCallback;
        String image_path_arr_str = jsondata.getString("image_path");
        debug("img_path_arr_str", image_path_arr_str);
        // Paths are separated by commas, so a path that itself contains a comma is split apart.
        String[] img_path_arr = image_path_arr_str.split(",");
        Bitmap origin_bitmap = null;
        for (int i = 0; i < img_path_arr.length; i++) {
            debug("path", img_path_arr[i]);
            File file = new File(img_path_arr[i]);
            // Existence is only logged. The image is loaded whether or not the file is there.
            if (file.exists()) {
                debug("file exists", img_path_arr[i]);
                Log.i(TAG, "merge: 文件存在:" + img_path_arr[i]);
            } else {
                debug("file not exists", img_path_arr[i]);
                Log.i(TAG, "merge: 文件不存在:" + img_path_arr[i]);
            }
            Bitmap image = imagePathToBitmap(img_path_arr[i], true);
            debug("imagePathToBitmap", "OK");
            // The first image is the base and each later one is appended below it, so the output
            // width is the first image's width. Three 384-wide images 100, 200 and 50 tall give
            // 384x350.
            if (i == 0) {
                origin_bitmap = image;
            } else {
                origin_bitmap = mergeBitmap(origin_bitmap, image);
            }
        }
        String save_path = save_image(origin_bitmap);
        debug("save_path", save_path);
        JSONObject json_object = new JSONObject();
        if (save_path == null || save_path.isEmpty()) {
            json_object.put("code", -1);
        } else {
            json_object.put("code", 0);
            // This reply uses the key "save_path", where the other methods use "image".
            json_object.put("save_path", save_path);
        }
        jsCallback.invoke(json_object);
    }

    /**
     * The output width is top's. A narrower bottom leaves the right part at the initial zero
     * pixels, which are black in RGB_565, and a wider bottom is cut off. Heights add, so 400 + 300
     * gives 700.
     */
    public Bitmap mergeBitmap(Bitmap top, Bitmap bottom) {
        int width = top.getWidth();
        int height = top.getHeight() + bottom.getHeight();
        debug("height:", "height_1:" + top.getHeight() + ",height_2:" + bottom.getHeight());
        Bitmap merged = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas cav = new Canvas(merged);
        // Drawing without a Paint copies the pixels unfiltered. The bottom image starts at the row
        // where the top image ends.
        cav.drawBitmap(top, 0, 0, null);
        cav.drawBitmap(bottom, 0, top.getHeight(), null);
        debug("合并完成", "OK");
        return merged;
    }

    /**
     * Resizes to the requested size and applies the ProcessPictures dither with an automatic
     * gamma, then saves a JPEG.
     */
    @JSMethod(uiThread = false)
    public void dither(JSONObject jsondata, JSCallback jsCallback) {
        this.jsCallback = jsCallback;
        String image_path = jsondata.getString("image_path");
        int width = jsondata.getInteger("width");
        int height = jsondata.getInteger("height");
        Bitmap bitmap = imagePathToBitmap(image_path, true);
        bitmap = resize(bitmap, width, height);
        // Passing -1 makes getFlyodBitmapNew compute the gamma from the blurred gray image.
        bitmap = getFlyodBitmapNew(bitmap, -1);
        String save_path = save_image(bitmap);
        JSONObject json_object = new JSONObject();
        if (save_path == null || save_path.isEmpty()) {
            json_object.put("code", -1);
        } else {
            json_object.put("code", 0);
            json_object.put("image", save_path);
        }
        this.jsCallback.invoke(json_object);
    }

    /**
     * Scales the image to the screen width, then applies either the adaptive text threshold or the
     * single global threshold, and saves a JPEG.
     */
    @JSMethod(uiThread = false)
    public void enhancePicture(JSONObject jsondata, JSCallback jsCallback) {
        this.jsCallback = jsCallback;
        debug("enhancePicture", "start");
        debug("jsondata", jsondata.toString());
        JSONObject json_object = new JSONObject();
        String image_path = jsondata.getString("image_path");
        boolean is_adapter = jsondata.getBoolean("is_adapter");
        Bitmap bitmap = imagePathToBitmap(image_path, true);
        // The target width comes from the display of the Weex instance's context, not from the
        // request.
        Context context = mWXSDKInstance.getContext();
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        int width = dm.widthPixels;
        // Keeps the aspect ratio. On a 1080-pixel-wide screen, a 2160x1440 image gets scale 0.5
        // and becomes 1080x720.
        float scale = width * 1f / bitmap.getWidth();
        int new_height = (int) (bitmap.getHeight() * scale);
        bitmap = resize(bitmap, width, new_height);
        String save_path = "";
        // is_adapter chooses the local adaptive threshold. Otherwise threshold() cuts the whole
        // image at one level derived from its gray mean and deviation.
        if (is_adapter) {
            save_path = save_image(adaptiveThreshold(bitmap));
        } else {
            save_path = save_image(threshold(bitmap));
        }
        if (save_path == null || save_path.isEmpty()) {
            json_object.put("code", -1);
        } else {
            json_object.put("code", 0);
            json_object.put("image", save_path);
        }
        jsCallback.invoke(json_object);
    }

    /**
     * Scales the image to the screen width and makes a black-and-white text image. The steps are
     * background flattening, a gamma picked from brightness, optional red or blue removal, and an
     * adaptive threshold.
     */
    @JSMethod(uiThread = false)
    public void enhanceText(JSONObject jsondata, JSCallback jsCallback) {
        this.jsCallback = jsCallback;
        debug("enhanceText", "start");
        debug("jsondata", jsondata.toString());
        JSONObject json_object = new JSONObject();
        String image_path = jsondata.getString("image_path");
        // getBooleanValue gives false for an absent key, so both colour cuts are off unless
        // requested.
        boolean cut_red = jsondata.getBooleanValue("cut_red");
        boolean cut_blue = jsondata.getBooleanValue("cut_blue");
        // slide_value feeds the threshold offset; the default is 39.
        int slide_value = jsondata.containsKey("slide_value") ? jsondata.getInteger("slide_value") : 39;
        // Loaded in colour (toGray false) because the red and blue cuts need the hue.
        Bitmap bitmap = imagePathToBitmap(image_path, false);
        Context context = mWXSDKInstance.getContext();
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        int width = dm.widthPixels;
        float scale = width * 1f / bitmap.getWidth();
        int new_height = (int) (bitmap.getHeight() * scale);
        bitmap = resize(bitmap, width, new_height);
        // Placeholder only; save_image overwrites it below.
        String save_path = "无";
        bitmap = getBinaryBitmap(bitmap, cut_red, cut_blue, slide_value);
        save_path = save_image(bitmap);
        if (save_path == null || save_path.isEmpty()) {
            json_object.put("code", -1);
        } else {
            json_object.put("code", 0);
            json_object.put("image", save_path);
        }
        jsCallback.invoke(json_object);
    }

    /**
     * Variant of enhanceText. It removes colours first, then runs the ProcessPictures chain with
     * sharpening, and binarizes last.
     */
    @JSMethod(uiThread = false)
    public void enhanceTextV2(JSONObject jsondata, JSCallback jsCallback) {
        this.jsCallback = jsCallback;
        debug("enhanceText", "start");
        debug("jsondata", jsondata.toString());
        JSONObject json_object = new JSONObject();
        String image_path = jsondata.getString("image_path");
        boolean cut_red = jsondata.getBooleanValue("cut_red");
        boolean cut_blue = jsondata.getBooleanValue("cut_blue");
        // gammaValue -1 lets ProcessPictures choose the gamma from the blurred image.
        float gammavlue = jsondata.containsKey("gammaValue") ? jsondata.getFloatValue("gammaValue") : -1;
        int slide_value = jsondata.containsKey("slide_value") ? jsondata.getInteger("slide_value") : 39;
        Bitmap bitmap = imagePathToBitmap(image_path, false);
        Context context = mWXSDKInstance.getContext();
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        int width = dm.widthPixels;
        float scale = width * 1f / bitmap.getWidth();
        int new_height = (int) (bitmap.getHeight() * scale);
        bitmap = resize(bitmap, width, new_height);
        String save_path = "无";
        // bitmapToMat returns three channels in red, green, blue order, the layout the colour cuts
        // convert to HSV.
        Mat src = bitmapToMat(bitmap);
        // The three conditions each cover one combination of flags. With both flags false, src is
        // left as loaded.
        if(cut_red && !cut_blue) {
            src = cutRed(src);
        }
        if(!cut_red && cut_blue) {
            src = cutBlue(src);
        }
        if(cut_red && cut_blue) {
            src = cutRedAndBlue(src);
        }
        Mat gImage = new Mat();
        Imgproc.cvtColor(src, gImage, Imgproc.COLOR_BGRA2GRAY);
        Mat blurImage = ProcessPictures.blurWithGuas(gImage);
        // Each ProcessPictures step takes the previous step's Mat. The order is blur, gamma,
        // enhancement with a parameter measured on the gamma image, histogram equalization with
        // 2.0, then sharpening.
        Mat gammaImage = ProcessPictures.gammaTransformation(blurImage, gammavlue == -1 ? ProcessPictures.getChecksumsForGamma(blurImage) : gammavlue);
        double enhancedParam = ProcessPictures.getEnhancedParam(gammaImage);
        gammaImage = ProcessPictures.enhancedImage(gammaImage, enhancedParam);
        Mat histogrammImage = ProcessPictures.equalizeHistogram(gammaImage, 2.0);
        Mat sharpedImage = ProcessPictures.sharpImage(histogrammImage);
        bitmap = matToBitmap(sharpedImage);
        // Both colour flags are false here because the colours were already removed from src
        // before the gray conversion.
        bitmap = getBinaryBitmap(bitmap, false, false, slide_value);
        save_path = save_image(bitmap);
        sharpedImage.release();
        if (save_path == null || save_path.isEmpty()) {
            json_object.put("code", -1);
        } else {
            json_object.put("code", 0);
            json_object.put("image", save_path);
        }
        jsCallback.invoke(json_object);
    }

    /**
     * Rotates the image by rotate_deg and saves it as a JPEG.
     */
    @JSMethod(uiThread = false)
    public void rotate(JSONObject jsondata, JSCallback jsCallback) {
        this.jsCallback = jsCallback;
        debug("rotate", "start");
        debug("jsondata", jsondata.toString());
        JSONObject json_object = new JSONObject();
        String image_path = jsondata.getString("image_path");
        // need_convert_color defaults to true, which loads the image as gray. False keeps colour.
        boolean need_convert_color = jsondata.containsKey("need_convert_color") ? jsondata.getBoolean("need_convert_color") : true;
        int rotate = jsondata.getInteger("rotate_deg");
        Bitmap bitmap = imagePathToBitmap(image_path, need_convert_color);
        // Only 90, 180 and 270 degrees, or their negatives, change the image. Any other value
        // saves it unrotated.
        bitmap = rotateBitmap(bitmap, rotate);
        String save_path = save_image(bitmap);
        if (save_path == null || save_path.isEmpty()) {
            json_object.put("code", -1);
        } else {
            json_object.put("code", 0);
            json_object.put("image", save_path);
        }
        jsCallback.invoke(json_object);
    }

    /**
     * Resizes the image to dst_width x dst_height, places it on a white background bg_width wide
     * with top and bottom margins, and saves the result as a JPEG.
     */
    @JSMethod(uiThread = false)
    public void handleImageWithoutModel(JSONObject jsondata, JSCallback jsCallback) {
        this.jsCallback = jsCallback;
        String image = jsondata.getString("image_path");
        int bg_width = jsondata.containsKey("bg_width") ? jsondata.getInteger("bg_width") : 384;
        int dst_width = jsondata.containsKey("dst_width") ? jsondata.getInteger("dst_width") : 384;
        int dst_height = jsondata.containsKey("dst_height") ? jsondata.getInteger("dst_height") : 50;
        int top = jsondata.containsKey("top") ? jsondata.getInteger("top") : 0;
        int left = jsondata.containsKey("left") ? jsondata.getInteger("left") : 0;
        int bottom = jsondata.containsKey("bottom") ? jsondata.getInteger("bottom") : 0;
        String save_path = "无";
        JSONObject json_object = new JSONObject();
        Bitmap bitmap = imagePathToBitmap(image, true);
        int curWidth = bitmap.getWidth();
        int curHeight = bitmap.getHeight();
        // Resized to exactly the requested size, without keeping the aspect ratio.
        if (curWidth != dst_width || curHeight != dst_height) {
            bitmap = resize(bitmap, dst_width, dst_height);
        }
        // White four-channel background that is dst_height + top + bottom tall. With the defaults
        // it is 384x50.
        Mat mat = new Mat(dst_height + top + bottom, bg_width, CvType.CV_8UC4, new Scalar(255, 255, 255, 255));
        Bitmap backmap = matToBitmap(mat);
        // A new bitmap is drawn from the background and the image is drawn over it at (left, top).
        // Anything past the right edge of bg_width is cut off.
        final Bitmap newBitmap = Bitmap.createBitmap(backmap.getWidth(), backmap.getHeight(), backmap.getConfig());
        final Canvas canvas = new Canvas(newBitmap);
        Matrix matrix = new Matrix();
        canvas.drawBitmap(backmap, matrix, null);
        canvas.drawBitmap(bitmap, left, top, null);
        mat.release();
        save_path = save_image(newBitmap);
        // All three bitmaps are recycled after save_image has written the file.
        backmap.recycle();
        newBitmap.recycle();
        bitmap.recycle();
        if (save_path == null || save_path.isEmpty()) {
            json_object.put("code", -1);
        } else {
            json_object.put("code", 0);
            json_object.put("image", save_path);
        }
        jsCallback.invoke(json_object);
    }

    /**
     * Fits the image to the width for the model, shrinks it by scale and centres it with top and
     * bottom margins, optionally binarizes it, and saves a JPEG.
     */
    @JSMethod(uiThread = false)
    public void handleImage(JSONObject jsondata, JSCallback jsCallback) {
        this.jsCallback = jsCallback;
        String image_path = jsondata.getString("image_path");
        // Model names are compared in lower case, and "v5" is the default.
        String model = jsondata.containsKey("model") ? jsondata.getString("model").toLowerCase() : "v5";
        String print_mode = jsondata.containsKey("print_mode") ? jsondata.getString("print_mode") : "text";
        double scale = jsondata.containsKey("scale") ? jsondata.getDouble("scale") : 1;
        int bottom = jsondata.containsKey("bottom") ? jsondata.getInteger("bottom") : 0;
        int top = jsondata.containsKey("top") ? jsondata.getInteger("top") : 0;
        Boolean needDither = jsondata.containsKey("needDither") ? jsondata.getBoolean("needDither") : false;
        int modified_px = jsondata.containsKey("modified_px") ? jsondata.getInteger("modified_px") : 0;
        int dpi_px = 0;
        // Maps the model to the target width. A model in none of the three lists leaves dpi_px at
        // 0, and the third list takes modified_px from the request.
        if ("v5x".equals(model) || "v5g".equals(model) || model.equals("v6") || model.equals("v5")
                || model.equals("v5n")) {
            dpi_px = 384;
        } else if ("v5gpro".equals(model) || model.equals("v6pro") || model.equals("v5pro") || model.equals("v5npro")) {
            dpi_px = 576;
        } else if (model.equals("v8s") || model.equals("v8spro") || model.equals("v7") || model.equals("v7pro") || model.equals("v8") || model.equals("v8pro") || model.equals("v10") || model.equals("v10g") || model.equals("v7s") || model.equals("v7spro")) {
            dpi_px = modified_px;
        }
        // "v5g" with a nonzero modified_px uses that width instead of 384.
        dpi_px = "v5g".equals(model) && modified_px != 0 ? modified_px : dpi_px;
        Bitmap bitmap = imagePathToBitmap(image_path, true);
        int curWidth = bitmap.getWidth();
        int curHeight = bitmap.getHeight();
        // Keeps the aspect ratio: 1000x500 with dpi_px 384 becomes 384x192, since 500*384/1000 =
        // 192.
        if (curWidth != dpi_px) {
            bitmap = resize(bitmap, dpi_px, curHeight * dpi_px / curWidth);
        }
        // The five-argument getScaleBitmap shrinks the image by scale, centres it horizontally on
        // a dpi_px canvas, and adds the top and bottom margins.
        bitmap = getScaleBitmap(bitmap, scale, dpi_px, top, bottom);
        String save_path = "无";
        JSONObject json_object = new JSONObject();
        // Without needDither the image stays gray and print_mode is not read. Only "image" and
        // "text" are handled here.
        if (needDither) {
            if (print_mode.equals("image")) {
                bitmap = getFlyodBitmap(bitmap);
            } else if (print_mode.equals("text")) {
                bitmap = adaptiveThreshold(bitmap);
            }
        }
        // The bitmap is recycled right after the file is written; only the path is replied.
        save_path = save_image(bitmap);
        bitmap.recycle();
        if (save_path == null || save_path.isEmpty()) {
            json_object.put("code", -1);
        } else {
            json_object.put("code", 0);
            json_object.put("image", save_path);
        }
        jsCallback.invoke(json_object);
    }

    /**
     * Turns one image into printer hex for the model. It prepares the image for dot or gray
     * printing, then dispatches to that model's encoder. The reply holds the hex, the final size,
     * the crop flag and, for "v5x", dot counts.
     */
    @JSMethod(uiThread = false)
    public void hex(JSONObject jsondata, JSCallback jsCallback) {
        this.jsCallback = jsCallback;
        debug("hex", "start");
        String image_path = jsondata.getString("image_path");
        String model = jsondata.getString("model").toLowerCase();
        String print_mode = jsondata.getString("print_mode");
        double scale = jsondata.getDouble("scale");
        int left = jsondata.getInteger("left");
        int top = jsondata.getInteger("top");
        int rotate = jsondata.getInteger("rotate");
        // Optional keys with defaults. The JSON key "blePrexName" feeds blePrefixName, and
        // "BQ02LablePrint" feeds bq02LablePrint.
        int print_quelity = jsondata.containsKey("print_quelity") ? jsondata.getInteger("print_quelity") : 3;
        int print_speed = jsondata.containsKey("print_speed") ? jsondata.getInteger("print_speed") : 80;
        String blePrefixName = jsondata.containsKey("blePrexName") ? jsondata.getString("blePrexName") : "GT02";
        int energy = jsondata.containsKey("energy") ? jsondata.getInteger("energy") : 12000;
        boolean is_gray_print = jsondata.containsKey("is_gray_print") ? jsondata.getBoolean("is_gray_print") : false;
        boolean new_dither_flag = jsondata.containsKey("new_dither_flag") ? jsondata.getBoolean("new_dither_flag") : true;
        int modified_px = jsondata.containsKey("modified_px") ? jsondata.getInteger("modified_px") : 0;
        boolean gammaHandle = jsondata.containsKey("gammaHandle") ? jsondata.getBoolean("gammaHandle") : false;
        boolean convertTo16 = jsondata.containsKey("convertTo16") ? jsondata.getBoolean("convertTo16") : true;
        boolean v5x_serial_port = jsondata.containsKey("v5x_serial_port") ? jsondata.getBoolean("v5x_serial_port") : false;
        boolean bq02LablePrint = jsondata.containsKey("BQ02LablePrint") ? jsondata.getBoolean("BQ02LablePrint") : false;
        boolean isV2LablePrintfromBQ02 = jsondata.containsKey("isV2LablePrintfromBQ02") ? jsondata.getBoolean("isV2LablePrintfromBQ02") : false;
        int v2LabelWidth = jsondata.containsKey("v2LabelWidth") ? jsondata.getInteger("v2LabelWidth") : 0;
        int topBorder = jsondata.containsKey("topBorder") ? jsondata.getInteger("topBorder") : 0;
        String originBleName = jsondata.containsKey("originBleName") ? jsondata.getString("originBleName") : "";
        int rightBorder = jsondata.containsKey("rightBorder") ? jsondata.getInteger("rightBorder") : 0;
        int compressQuality = jsondata.containsKey("compressQuality") ? jsondata.getInteger("compressQuality") : 80;
        int shortSideMinSize = jsondata.containsKey("shortSideMinSize") ? jsondata.getInteger("shortSideMinSize") : 720;
        int maxDataLength = jsondata.containsKey("maxDataLength") ? jsondata.getInteger("maxDataLength") : 107428;
        float gammaValue = jsondata.containsKey("gammaValue") ? jsondata.getFloatValue("gammaValue") : -1;
        String bq_from = jsondata.containsKey("bqFrom") ? jsondata.getString("bqFrom") : "";
        boolean isBQReceiveAndPrintDevice = jsondata.containsKey("isBQReceiveAndPrintDevice") ? jsondata.getBooleanValue("isBQReceiveAndPrintDevice") : false;
        int mixHeight = jsondata.containsKey("mixHeight") ? jsondata.getInteger("mixHeight") : 0;
        String paperType = jsondata.containsKey("paperType") ? jsondata.getString("paperType") : "";
        boolean neddAddSplitSymbol = jsondata.containsKey("neddAddSplitSymbol") ? jsondata.getBoolean("neddAddSplitSymbol") : false;
        boolean textModelPrehandle = jsondata.containsKey("textModelPrehandle") ? jsondata.getBoolean("textModelPrehandle") : false;
        boolean v5gLabelDeviceGrayPrint = jsondata.containsKey("v5gLabelDeviceGrayPrint") ? jsondata.getBoolean("v5gLabelDeviceGrayPrint") : false;
        int binaryValue = jsondata.containsKey("binaryValue") ? jsondata.getInteger("binaryValue") : 127;
        debug("jsondata", jsondata.toString());
        // Unlike in handleImage, every model outside the two fixed lists falls back to
        // modified_px.
        int dpi_px = 0;
        if ("v5x".equals(model) || "v5g".equals(model) || model.equals("v6") || model.equals("v5")
                || model.equals("v5n")) {
            dpi_px = 384;
        } else if ("v5gpro".equals(model) || model.equals("v6pro") || model.equals("v5pro") || model.equals("v5npro")) {
            dpi_px = 576;
        } else {
            dpi_px = modified_px;
        }
        dpi_px = "v5g".equals(model) && modified_px != 0 ? modified_px : dpi_px;
        debug("dpi_px", "" + dpi_px);
        // toGray follows is_gray_print. Gray printing loads a gray image, while dot printing keeps
        // colour for the filters.
        Bitmap bitmap = imagePathToBitmap(image_path, is_gray_print);
        boolean heightIsCuted = false;
        // Dot printing: rotate, fit to dpi_px * scale, pad, add label borders or height limits,
        // then binarize by print_mode.
        if (!is_gray_print) {
            bitmap = rotateBitmap(bitmap, rotate);
            int curWidth = bitmap.getWidth();
            int curHeight = bitmap.getHeight();
            // Same fitting as in v8sPrintImage. The width becomes dpi_px * scale, and the height
            // comes from the aspect ratio at dpi_px and is then scaled.
            if (curWidth != dpi_px || scale < 1) {
                int new_width = (int) (dpi_px * scale);
                int new_height = (curHeight * dpi_px / curWidth);
                new_height = (int) (new_height * scale);
                bitmap = resize(bitmap, new_width, new_height);
            }
            if (scale < 1) {
                bitmap = getScaleBitmap(bitmap, dpi_px, left, top);
            }
            // Adds top white rows and shifts the image rightBorder pixels to the left, leaving a
            // white strip of that width on the right.
            if (bq02LablePrint) {
                bitmap = addTopRightBorder(bitmap, top, rightBorder);
            }
            // Redraws the image inside the right-hand label area of a 384-wide canvas.
            if (isV2LablePrintfromBQ02) {
                bitmap = handlerForBQ02LabelPrint(bitmap, v2LabelWidth, topBorder, rightBorder);
            }
            // For "v10g", an image taller than mixHeight is shrunk to it. For "hbz" or "wsz"
            // paper, top is reassigned so a shorter image is centred: mixHeight 300 and height 200
            // give top 50 and a 250-tall image.
            if ("v10g".equalsIgnoreCase(model)) {
                if (mixHeight > 0) {
                    bitmap = handlerForV10GManHeight(bitmap, mixHeight);
                }
                if ("hbz".equalsIgnoreCase(paperType) || "wsz".equalsIgnoreCase(paperType)) {
                    top = bitmap.getHeight() < mixHeight ? (mixHeight - bitmap.getHeight()) / 2 : 0;
                    bitmap = addTopRightBorder(bitmap, top, 0);
                }
            }
            // heightIsCuted is recorded before cropping, so the reply tells whether rows below
            // mixHeight were dropped.
            if (mixHeight > 0 && "v5c".equalsIgnoreCase(model)) {
                heightIsCuted = bitmap.getHeight() > mixHeight;
                bitmap = cropImageOutMaxHeight(bitmap, mixHeight);
            }
            // new_dither_flag chooses the ProcessPictures dither with gammaValue. Otherwise the
            // dither with the gamma picked from mean brightness runs.
            if (print_mode.equals("image")) {
                if (new_dither_flag) {
                    bitmap = getFlyodBitmapNew(bitmap, gammaValue);
                } else {
                    bitmap = getFlyodBitmap(bitmap);
                }
            } else if (print_mode.equals("text")) {
                // Text mode either adds the ProcessPictures steps or uses the plain
                // background-flattening threshold.
                if (textModelPrehandle) {
                    bitmap = adaptiveThresholdNew(bitmap, gammaValue);
                } else {
                    bitmap = adaptiveThreshold(bitmap);
                }
            } else if ("label_text".equals(print_mode)) {
                // label_text cuts at binaryValue after the ProcessPictures steps. "original" uses
                // the mean-and-deviation threshold.
                bitmap = fixedThreshBinary(bitmap, binaryValue, gammaValue);
            } else if ("original".equals(print_mode)) {
                bitmap = threshold(bitmap);
            }
        } else {
            // Gray printing prepares the image only for the listed models, names and flags. For
            // any other device, the loaded gray image goes to the encoder unrotated and unresized.
            if ("v5x".equals(model) || "MXW010".equals(originBleName) || isBQReceiveAndPrintDevice || "v5c".equals(model) || v5gLabelDeviceGrayPrint) {
                // The label case repeats the dot path's fitting and label placement, then
                // thresholds only for "label_text" or "original".
                if (v5gLabelDeviceGrayPrint && isV2LablePrintfromBQ02) {
                    int curWidth = bitmap.getWidth();
                    int curHeight = bitmap.getHeight();
                    if (curWidth != dpi_px || scale < 1) {
                        int new_width = (int) (dpi_px * scale);
                        int new_height = (curHeight * dpi_px / curWidth);
                        new_height = (int) (new_height * scale);
                        bitmap = resize(bitmap, new_width, new_height);
                    }
                    if (scale < 1) {
                        bitmap = getScaleBitmap(bitmap, dpi_px, left, top);
                    }
                    bitmap = handlerForBQ02LabelPrint(bitmap, v2LabelWidth, topBorder, rightBorder);
                    if ("label_text".equals(print_mode)) {
                        bitmap = fixedThreshBinary(bitmap, binaryValue, gammaValue);
                    } else if ("original".equals(print_mode)) {
                        bitmap = threshold(bitmap);
                    }
                } else {
                    // Other gray devices only fit the width to dpi_px and keep the aspect ratio;
                    // rotate, scale and the offsets are not applied.
                    int curWidth = bitmap.getWidth();
                    int curHeight = bitmap.getHeight();
                    if (curWidth != dpi_px) {
                        int newHeight = dpi_px * curHeight / curWidth;
                        bitmap = resize(bitmap, dpi_px, newHeight);
                    }
                }
                // Same mixHeight crop as on the dot path, for "v5c".
                if ("v5c".equalsIgnoreCase(model) && mixHeight > 0) {
                    heightIsCuted = bitmap.getHeight() > mixHeight;
                    bitmap = cropImageOutMaxHeight(bitmap, mixHeight);
                }
            }
        }
        // Placeholder; every branch of the dispatch below assigns return_hex.
        String return_hex = "无";
        String hex_file = "";
        int black_dot = 0;
        int white_dot = 0;
        // 处理后的尺寸可能发生变化, 这里重新取一下宽高
        int dstWidth = bitmap.getWidth();
        int dstHeight = bitmap.getHeight();
        debug("final width_height", dstWidth + "_" + dstHeight);
        // Dispatches on the model. Any model not named falls to getBitMapHex, which writes bands
        // of 24 rows.
        if (model.equals("v10")) {
            return_hex = getBitMapHex_v10(bitmap);
        } else if (model.equals("v8") || model.equals("v8pro")) {
            return_hex = getBitMapHex_v8(bitmap, model);
        } else if (model.equals("v7s") || model.equals("v7spro")) {
            return_hex = getBitMapHex_v7s(bitmap, model);
        } else if ("v5g".equals(model) || "v5gpro".equals(model)) {
            // isBQReceiveAndPrintDevice selects the framed per-row or compressed encoding keyed by
            // bqFrom. Otherwise the V5g encoder builds the data from the print settings.
            if (isBQReceiveAndPrintDevice) {
                return_hex = getBitMapHex_v5g(bitmap, bq_from, is_gray_print, gammaHandle, gammaValue, convertTo16, neddAddSplitSymbol);
            } else {
                return_hex = getBitMapHex_v5g(bitmap, blePrefixName, print_speed, print_quelity, energy, is_gray_print, image_path, originBleName, compressQuality, shortSideMinSize, maxDataLength);
            }
        } else if ("v5x".equals(model)) {
            // Only the "v5x" branch fills the dot counts; for every other model both stay 0.
            HexInfo hexInfo = getBitMapHex_v5x(bitmap, is_gray_print, gammaHandle, convertTo16, v5x_serial_port, gammaValue);
            black_dot = hexInfo.getBlackDot();
            white_dot = hexInfo.getWhiteDot();
            return_hex = hexInfo.getHex();
        } else if ("v5m".equals(model)) {
            return_hex = getBitMapHex_v5m(bitmap);
        } else if ("v5c".equals(model)) {
            return_hex = getBitmapHex_v5c(bitmap, is_gray_print, gammaHandle, gammaValue, convertTo16);
        } else if ("v10g".equalsIgnoreCase(model)) {
            return_hex = getBitMapHexV10g(bitmap, dpi_px, model);
        } else {
            return_hex = getBitMapHex(bitmap, dpi_px, model);
        }
        // The bitmap is recycled after encoding, since only its size was kept.
        bitmap.recycle();
        JSONObject json_object = new JSONObject();
        // An empty hex string is reported as code -1. bq95V2GrayHexWithCompress returns one when
        // the compressed block count does not match.
        if (return_hex == null || return_hex.isEmpty()) {
            json_object.put("code", -1);
        } else {
            json_object.put("code", 0);
            json_object.put("hex", return_hex);
            json_object.put("hex_file", hex_file);
            json_object.put("white_dot", white_dot);
            json_object.put("black_dot", black_dot);
            json_object.put("dstWidth", dstWidth);
            json_object.put("dstHeight", dstHeight);
            json_object.put("heigthIsCuted", heightIsCuted);
        }
        debug("return_hex length", "" + return_hex.length());
        this.jsCallback.invoke(json_object);
    }

    /**
     * Keeps the top maxHeight rows, so a 384x500 image with maxHeight 300 becomes its upper
     * 384x300. A null input returns null, and an image no taller than maxHeight is returned as the
     * same object.
     */
    private Bitmap cropImageOutMaxHeight(Bitmap srcBitmap, int maxHeight) {
        if (srcBitmap == null) {
            return null;
        }
        int width = srcBitmap.getWidth();
        int height = srcBitmap.getHeight();
        if (height <= maxHeight) {
            return srcBitmap;
        }
        Bitmap cropBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, width, maxHeight);
        // createBitmap may hand back the source itself, so the source is recycled only when a new
        // bitmap was made and it is not already recycled. Callers must not use srcBitmap
        // afterwards.
        if (!srcBitmap.equals(cropBitmap) && !srcBitmap.isRecycled()) {
            srcBitmap.recycle();
        }
        return cropBitmap;
    }

    /**
     * Encodes several images in one call. Each is fitted, limited to mixHeight, centred vertically
     * and binarized, and the hex strings are joined with a fixed separator.
     */
    @JSMethod(uiThread = false)
    public void hexForV10GHBPrints(JSONObject jsondata, JSCallback jsCallback) {
        this.jsCallback = jsCallback;
        // images_path holds a JSON array of paths, encoded as a string.
        JSONArray imgArrays = JSON.parseArray(jsondata.getString("images_path"));
        String model = jsondata.getString("model").toLowerCase();
        String print_mode = jsondata.getString("print_mode");
        double scale = jsondata.getDouble("scale");
        int left = jsondata.getInteger("left");
        int top = jsondata.getInteger("top");
        int rotate = jsondata.getInteger("rotate");
        int modified_px = jsondata.containsKey("modified_px") ? jsondata.getInteger("modified_px") : 0;
        int mixHeight = jsondata.containsKey("mixHeight") ? jsondata.getInteger("mixHeight") : 0;
        // Without a positive modified_px the width is 384.
        int dpi_px = modified_px > 0 ? modified_px : 384;
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < imgArrays.size(); i++) {
            String img_path = imgArrays.getString(i);
            // Loaded in colour; the filters below work from RGB.
            Bitmap bitmap = imagePathToBitmap(img_path, false);
            bitmap = rotateBitmap(bitmap, rotate);
            int curWidth = bitmap.getWidth();
            int curHeight = bitmap.getHeight();
            if (curWidth != dpi_px || scale < 1) {
                int new_width = (int) (dpi_px * scale);
                int new_height = (curHeight * dpi_px / curWidth);
                new_height = (int) (new_height * scale);
                bitmap = resize(bitmap, new_width, new_height);
            }
            if (scale < 1) {
                bitmap = getScaleBitmap(bitmap, dpi_px, left, top);
            }
            // An image taller than mixHeight is shrunk to it, and a shorter one gets half the gap
            // as a top border. mixHeight 400 and height 300 add 50 rows, giving 350.
            if (mixHeight > 0) {
                bitmap = handlerForV10GManHeight(bitmap, mixHeight);
                if (bitmap.getHeight() < mixHeight) {
                    int borderTop = (mixHeight - bitmap.getHeight()) / 2;
                    if (borderTop > 0) {
                        bitmap = addTopRightBorder(bitmap, borderTop, 0);
                    }
                }
            }
            // Only "image" and "text" binarize; any other print_mode encodes the image as
            // prepared.
            if (print_mode.equals("image")) {
                bitmap = getFlyodBitmapNew(bitmap, -1);
            } else if (print_mode.equals("text")) {
                bitmap = adaptiveThreshold(bitmap);
            }
            // Each image's hex is followed by the separator "1D0C", including after the last
            // image.
            stringBuilder.append(getBitMapHexV10g(bitmap, dpi_px, model));
            stringBuilder.append("1D0C");
            bitmap.recycle();
        }
        JSONObject json_object = new JSONObject();
        // Code -1 only when there were no images, since every encoded image adds text.
        if (stringBuilder.length() == 0) {
            json_object.put("code", -1);
        } else {
            json_object.put("code", 0);
            json_object.put("hex", stringBuilder);
        }
        jsCallback.invoke(json_object);
    }

    /**
     * Builds a 384-wide white label and draws the image into a box v2LabelWidth wide, rightBorder
     * from the right edge and topBorder from the top, keeping its aspect ratio. An 800x400 image
     * with v2LabelWidth 200, topBorder 10 and rightBorder 20 gives 384x110, with the image from x
     * 164 to 364. A null input returns null.
     */
    private Bitmap handlerForBQ02LabelPrint(Bitmap originBitmap, int v2LabelWidth, int topBorder, int rightBorder) {
        if (originBitmap == null) {
            return null;
        }
        int width = originBitmap.getWidth();
        int height = originBitmap.getHeight();
        int newHeight = v2LabelWidth * height / width + topBorder;
        Rect srcRect = new Rect(0, 0, width, height);
        Rect outRect = new Rect(384 - rightBorder - v2LabelWidth, topBorder, (384 - rightBorder), newHeight);
        Bitmap outputBitmap = Bitmap.createBitmap(384, newHeight, Bitmap.Config.ARGB_8888);
        outputBitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(outputBitmap);
        canvas.drawBitmap(originBitmap, srcRect, outRect, null);
        return outputBitmap;
    }

    /**
     * Adds topBorder white rows above the image and draws it rightBorder pixels to the left. Its
     * first rightBorder columns fall off and the same width on the right stays white. A 384x100
     * image with 20 and 10 gives 384x120.
     */
    private Bitmap addTopRightBorder(Bitmap originalBitmap, int topBorder, int rightBorder) {
        Bitmap newBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight() + topBorder, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(originalBitmap, rightBorder * -1f, topBorder, null);
        return newBitmap;
    }

    /**
     * 处理v10g设备人工固定高度，将图片放置到设备高度
     *
     * @param originBitmap
     * @param manSetDeviceHeight
     * @return
     */
    public Bitmap handlerForV10GManHeight(Bitmap originBitmap, int manSetDeviceHeight) {
        // No upscaling: an image already within the height is returned as the same object.
        if (originBitmap.getHeight() <= manSetDeviceHeight) {
            return originBitmap;
        }
        int sorceImageWidth = originBitmap.getWidth();
        int sorceImageHeight = originBitmap.getHeight();

        // The width follows the aspect ratio, so 384x600 with height 400 becomes 256x400.
        int dstImgWidth = sorceImageWidth * manSetDeviceHeight / sorceImageHeight;
        int dstImgHeight = manSetDeviceHeight;

        Rect srcRect = new Rect(0, 0, sorceImageWidth, sorceImageHeight);
        Rect outRect = new Rect(0, 0, dstImgWidth, dstImgHeight);
        Bitmap outputBitmap = Bitmap.createBitmap(dstImgWidth, dstImgHeight, Bitmap.Config.ARGB_8888);
        outputBitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(outputBitmap);
        // A null source rectangle draws the whole bitmap scaled into outRect.
        canvas.drawBitmap(originBitmap, null, outRect, null);
        return outputBitmap;
    }

    /**
     * Parses a comma-separated list of decimal byte values and replies with the hex command that
     * V5gCMD.getCrc8CMD builds from them with offset and len.
     */
    @JSMethod(uiThread = false)
    public void getV5gCRC8CMD(JSONObject jsondata, JSCallback jsCallback) {
        JSONObject json_object = new JSONObject();
        String cmd_text = jsondata.containsKey("cmd_text") ? jsondata.getString("cmd_text") : "81, 120, -95, 0, 2, 0, 48, 0, 0, 0";
        int offset = jsondata.containsKey("offset") ? jsondata.getInteger("offset") : 6;
        int len = jsondata.containsKey("len") ? jsondata.getInteger("len") : 2;
        cmd_text = cmd_text.trim();
        // An empty or blank cmd_text returns code -1 at once. A successful reply carries hex_cmd
        // and version.
        if (cmd_text.length() == 0) {
            json_object.put("code", -1);
            jsCallback.invoke(json_object);
            return;
        }
        String[] cmdByteArr = cmd_text.split(",");
        byte[] data = new byte[cmdByteArr.length];
        for (int i = 0; i < cmdByteArr.length; i++) {
            String text = cmdByteArr[i].trim();
            // Each entry must parse as an integer, or Integer.valueOf throws. byteValue keeps the
            // low eight bits, so 161 and -95 give the same byte.
            byte byteValue = Integer.valueOf(text).byteValue();
            data[i] = byteValue;
        }
        String hex_cmd = V5gCMD.getCrc8CMD(data, offset, len);
        json_object.put("version", version);
        json_object.put("hex_cmd", hex_cmd);
        jsCallback.invoke(json_object);
    }

    /**
     * Parses cmd_text as getV5gCRC8CMD does, without the blank check, and replies with the result
     * of V5gCMD.getFeedPage(200, data).
     */
    @JSMethod(uiThread = false)
    public void getV5GSpeedPageCmd(JSONObject jsondata, JSCallback jsCallback) {
        String cmd_text = jsondata.containsKey("cmd_text") ? jsondata.getString("cmd_text") : "81, 120, -95, 0, 2, 0, 48, 0, 0, 0";
        String[] cmdByteArr = cmd_text.split(",");
        byte[] data = new byte[cmdByteArr.length];
        for (int i = 0; i < cmdByteArr.length; i++) {
            String text = cmdByteArr[i].trim();
            byte byteValue = Integer.valueOf(text).byteValue();
            data[i] = byteValue;
        }
        String hex_cmd = V5gCMD.getFeedPage(200, data);
        JSONObject json_object = new JSONObject();
        json_object.put("code", 0);
        json_object.put("version", version);
        json_object.put("hex_cmd", hex_cmd);
        jsCallback.invoke(json_object);
    }

    /**
     * Writes key:value to logcat and also sends it to JavaScript as {"debug": ...}.
     * invokeAndKeepAlive keeps the callback usable for the final invoke. jsCallback must already
     * be set.
     */
    private void debug(String key, String value) {
        Log.i(TAG, key + ":" + value);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("debug", key + ":" + value);
        jsCallback.invokeAndKeepAlive(jsonObject);
    }

    /**
     * Writes hex as text to a file named by the current milliseconds in the bin folder of the
     * external cache. Creates the folder when absent and returns the full path.
     */
    private String save_hex(String hex) {
        String path = mWXSDKInstance.getContext().getExternalCacheDir().toString() + "/bin";
        String fileName = System.currentTimeMillis() + ".bin";
        FileWriter fw = null;
        BufferedWriter bfw = null;
        try {
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
            file = new File(path, fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
            fw = new FileWriter(file);
            bfw = new BufferedWriter(fw);
            bfw.write(hex);
            bfw.close();
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return path + "/" + fileName;
    }

    /**
     * Shrinks the image by scale, keeping the aspect ratio, and draws it on a white canvas dpi_px
     * wide with top and bottom margins. A 384x200 image at scale 0.5 becomes 192x100, drawn at
     * (96, top) on a canvas 384 wide and 100 + top + bottom tall. srcLeft is taken from the
     * image's own width, so the image is centred when that width equals dpi_px, as it does after
     * handleImage's fit.
     */
    public Bitmap getScaleBitmap(Bitmap bitmap, double scale, int dpi_px, int top, int bottom) {
        int w = bitmap.getWidth(); // 得到图片的宽，高
        int h = bitmap.getHeight();
        int scaleWidth = (int) (w * scale);
        int scaleHeight = h * scaleWidth / w;
        int srcLeft = (w - scaleWidth) / 2;
        Bitmap scaledBitmap = resize(bitmap, scaleWidth, scaleHeight);
        Mat            mat       = new Mat(scaleHeight + top + bottom, dpi_px, CvType.CV_8UC4, new Scalar(255, 255, 255, 255));
        // A four-channel Mat gives an ARGB_8888 bitmap, and the copy below keeps that config.
        Bitmap         backmap   = matToBitmap(mat);
        final Bitmap   newBitmap = Bitmap.createBitmap(backmap.getWidth(), backmap.getHeight(), backmap.getConfig());
        final Canvas   canvas    = new Canvas(newBitmap);
        Matrix         matrix    = new Matrix();
        canvas.drawBitmap(backmap, matrix, null);
        canvas.drawBitmap(scaledBitmap, srcLeft, top, null);
        mat.release();
        return newBitmap;
    }

    /**
     * Draws the image unscaled at (left, top) on a white canvas dpi_px wide and h + top tall.
     * Columns beyond dpi_px are cut off.
     */
    public Bitmap getScaleBitmap(Bitmap bitmap, int dpi_px, int left, int top) {
        int w = bitmap.getWidth();//得到图片的宽，高
        int h = bitmap.getHeight();
        Mat mat = new Mat(h + top, dpi_px, CvType.CV_8UC4, new Scalar(255, 255, 255, 255));
        Bitmap backmap = matToBitmap(mat);
        Log.i(TAG, "getConfig" + backmap.getConfig());
        Bitmap newBitmap = Bitmap.createBitmap(backmap.getWidth(), backmap.getHeight(), backmap.getConfig());
        // Resizing to the same size makes a fresh copy through a Mat round trip, which also drops
        // alpha.
        Bitmap newbp = resize(bitmap, w, h);
        Canvas canvas = new Canvas(newBitmap);
        Matrix matrix = new Matrix();
        canvas.drawBitmap(backmap, matrix, null);
        canvas.drawBitmap(newbp, left, top, null);
        mat.release();
        return newBitmap;
    }

    /**
     * 旋转图片
     *
     * @param bm
     * @param orientationDegree 旋转角度
     * @return
     */
    public Bitmap rotateBitmap(Bitmap bm, int orientationDegree) {
        // Brings -90, -180 and -270 into range. A value below -360 stays negative and falls
        // through to return the bitmap unchanged.
        if (orientationDegree < 0) {
            orientationDegree += 360;
        }
        Matrix m = new Matrix();
        int w = bm.getWidth();
        int h = bm.getHeight();
        float x = w;
        float y = h;
        // Rotates about the centre. The translation is then corrected so the source's top-left
        // corner lands where it belongs on the new canvas.
        m.setRotate(orientationDegree, ((float) w) / 2, ((float) h) / 2);
        float targetX, targetY;

        // For 90 the source's top-left corner ends at the top-right, (h, 0). A 400x300 image
        // becomes 300x400 with that corner at (300, 0).
        if (orientationDegree == 90) {
            targetX = y;
            targetY = 0;
            int temp = w;
            w = h;
            h = temp;
        } else if (orientationDegree == 270) {
            targetX = 0;
            targetY = x;
            int temp = w;
            w = h;
            h = temp;
        } else if (orientationDegree == 180) {
            targetX = x;
            targetY = y;
        } else {
            // 0, 360 and any angle other than a right angle return the same bitmap object.
            return bm;
        }

        final float[] values = new float[9];

        m.getValues(values);

        final float x1 = values[Matrix.MTRANS_X];
        final float y1 = values[Matrix.MTRANS_Y];

        // postTranslate moves the matrix's translation from (x1, y1) to the target, applied after
        // the rotation.
        m.postTranslate(targetX - x1, targetY - y1);

        // The result is RGB_565, so any transparency in the source is lost.
        final Bitmap canvasBitmap = Bitmap.createBitmap(w,
                h,
                Bitmap.Config.RGB_565);
        final Paint paint = new Paint();
        final Canvas canvas = new Canvas(canvasBitmap);
        canvas.drawBitmap(bm, m, paint);
        return canvasBitmap;
    }


    /**
     * Decodes the PNG at pngPath, draws it onto a mutable ARGB_8888 copy, and writes that as a
     * JPEG at quality 100 to jpgPath. The decoded original is recycled in every case.
     */
    private void convertToJpg(String pngPath, String jpgPath) {
        Bitmap org = BitmapFactory.decodeFile(pngPath);   //获取图片
        Bitmap out = org.copy(Bitmap.Config.ARGB_8888, true);  //复制图片
        Canvas canvas = new Canvas(out);  //新建画布
        canvas.drawBitmap(org, 0, 0, null);  //在新的画布上绘制图片
        BufferedOutputStream bos = null;     //定义一个输出流
        try {
            bos = new BufferedOutputStream(new FileOutputStream(jpgPath));  //如果指定的jpg路径不存在，则输出流会自动创建这个不存在的文件
            if (out.compress(Bitmap.CompressFormat.JPEG, 100, bos)) {   //将绘制的图片以JPG（CompressFormat.JPEG）格式并且质量100%的输出
                bos.flush();
            }
            bos.close();   //关闭输出流
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            org.recycle();
        }
    }

    /**
     * Returns the first four bytes of the file as eight uppercase hex digits; bytes 0x0A 0xFF 0x00
     * 0x7B give "0AFF007B". On an IOException it returns null.
     */
    private String getFileHeader(String filePath) {
        FileInputStream is = null;
        String value = null;
        try {
            is = new FileInputStream(filePath);
            byte[] b = new byte[4];
            is.read(b, 0, b.length);
            value = bytesToHexString(b);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * @param src byte[] data
     * @return hex string
     */
    private String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        // Returns "" for null or empty input. Otherwise each byte becomes two uppercase digits,
        // with 0x0A giving "0A".
        if (src == null || src.length <= 0) {
            return "";
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v).toUpperCase();
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * Converts the bitmap to one gray channel and writes it with the extension type, which decides
     * the file format. Returns the absolute path, or null when anything throws.
     */
    public String save_image(Bitmap bitmap, String type) {
        String path = mWXSDKInstance.getContext().getExternalCacheDir().toString() + "/images";
        try {
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
            String fileName = System.currentTimeMillis() + "." + type;
            file = new File(path, fileName);
            Mat mat = bitmapToMat(bitmap);
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGB2GRAY);
            Imgcodecs.imwrite(file.getAbsolutePath(), mat);
            mat.release();
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Paints a 0/1 matrix point by point, white for 0 and black for any other value, and writes it
     * as a JPEG at quality 100 in the images folder.
     */
    public String save_image(int[][] init_data) {
        String path = mWXSDKInstance.getContext().getExternalCacheDir().toString() + "/images";
        try {
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
            int width = init_data[0].length;
            int height = init_data.length;
            Bitmap canvas = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            android.graphics.Canvas paintCanvas = new android.graphics.Canvas(canvas);
            Paint p = new Paint();
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    // Antialiasing, filtering and dithering are switched off so each point stays
                    // pure black or white.
                    p.setColor(init_data[i][j] == 0 ? Color.WHITE : Color.BLACK);
                    p.setAntiAlias(false); //关闭抗锯齿
                    p.setFilterBitmap(false);
                    p.setDither(false);
                    paintCanvas.drawPoint(j, i, p);
                }
            }
            String fileName = System.currentTimeMillis() + ".jpg";
            file = new File(path, fileName);
            try (FileOutputStream os = new FileOutputStream(file)) {
                canvas.compress(Bitmap.CompressFormat.JPEG, 100, os);
                Log.i(TAG, "save_image: " + file.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the bitmap as a JPEG in the images folder of the external cache, named by the current
     * milliseconds. Returns the path, or null when anything throws.
     */
    public String save_image(Bitmap bitmap) {
        String path = mWXSDKInstance.getContext().getExternalCacheDir().toString() + "/images";
        try {
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
            String fileName = System.currentTimeMillis() + ".jpg";
            file = new File(path, fileName);
            Mat mat = bitmapToMat(bitmap);
            // bitmapToMat leaves the channels in red, green, blue order while imwrite reads blue,
            // green, red. Swapping them keeps the colours right in the file.
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2RGB);
            Imgcodecs.imwrite(file.getAbsolutePath(), mat);
            mat.release();
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public Bitmap imagePathToBitmap(String image_path, boolean toGray) {
        /**
         * 对于 "http"开头的网络图片路径, 这里处理先转成本地图片路径
         */
        if (image_path.substring(0, 4).equals("http")) {
            image_path = save_url(image_path);
        }
        debug("image_path:", image_path);
        Mat mat = null;
        try {
            // IMREAD_COLOR always yields three channels in blue, green, red order, even for gray
            // or transparent files.
            mat = Imgcodecs.imread(image_path, Imgcodecs.IMREAD_COLOR);
            debug("opencv init success", "");
        } catch (ArithmeticException e) {
            debug("exception:", getException(e));
        } catch (Exception e) {
            String errorMsg = getException(e);
            debug("exception:", errorMsg);
            Log.i(TAG, "exception: " + errorMsg);
        }
        // toGray gives one gray channel. Otherwise the blue-first order from imread is swapped to
        // the red-first order Android bitmaps use.
        if (toGray) {
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2GRAY);
        } else {
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2RGB);
        }
        // Both forms go into an RGB_565 bitmap; a gray Mat is spread into equal red, green and
        // blue.
        Bitmap bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.RGB_565);
        Utils.matToBitmap(mat, bitmap);
        mat.release();
        return bitmap;
    }

    /**
     * Downloads the URL, decodes the stream into a bitmap, and saves it through save_image as a
     * JPEG in the cache, returning that local path.
     */
    public String save_url(String image_path) {
        URL url = null;
        Bitmap bitmap = null;
        try {
            url = new URL(image_path);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setDoInput(true);
            httpURLConnection.connect();
            InputStream inputStream = httpURLConnection.getInputStream();
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            httpURLConnection.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return save_image(bitmap);
    }

    /**
     * Returns the full stack trace of e as text, for sending through debug().
     */
    public String getException(Exception e) {
        ByteArrayOutputStream baos = null;
        PrintStream printStream = null;
        baos = new ByteArrayOutputStream();
        printStream = new PrintStream(baos);
        e.printStackTrace(printStream);
        String content = new String(baos.toByteArray());
        printStream.close();
        try {
            baos.close();
        } catch (Exception e1) {

        }
        return content;
    }

    /**
     * Loads the file with its channel count unchanged into an ARGB_8888 bitmap, without any colour
     * conversion.
     */
    public Bitmap imagePathToBitmap(String image_path) {
        Mat mat = Imgcodecs.imread(image_path, Imgcodecs.IMREAD_UNCHANGED);
        Bitmap bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, bitmap);
        mat.release();
        return bitmap;
    }

    /**
     * Deflates data at the given level with a one-byte preset dictionary, so the inflating side
     * needs that same dictionary. Output is drained 1024 bytes at a time until the stream reports
     * finished.
     */
    private byte[] compressDataZlib(byte[] data, int level) {
        // 压缩
        Deflater compress = new Deflater();
        compress.setLevel(level);
        byte[] input = new byte[]{Deflater.NO_FLUSH}; // 压缩字典
        compress.setDictionary(input); // 设置预字典
        compress.setInput(data); // 设置输入数据
        compress.finish();
        ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length);
        byte[] buf = new byte[1024];
        while (!compress.finished()) {
            int currentLen = compress.deflate(buf);
            baos.write(buf, 0, currentLen);
        }
        compress.end();
        return baos.toByteArray();
    }

    /**
     * Packs the image at one bit per pixel, row by row, and compresses the whole bitmap with
     * ZlibTool. A fixed header carries the bytes per row, the height and the compressed length.
     */
    public String getBitMapHexV10g(Bitmap bitmap, int dpi_px, String model) {
        StringBuilder sb = new StringBuilder();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] bitmap_pixel = new int[width * height];
        bitmap.getPixels(bitmap_pixel, 0, width, 0, 0, width, height);
        // 每行按8个像素一组生成点阵字节
        StringBuilder sb_print_cmd_deta = new StringBuilder();
        // Bytes per row round up: width 384 gives 48, and width 10 gives 2 with the last six bits
        // white.
        int deta_bitmap_covert_count = (int) Math.ceil(width / 8f);
        for (int j = 0; j < height; j++) {
            int row_begin = width * j;
            int row_end = row_begin + width;
            for (int i = 0; i < deta_bitmap_covert_count; i++) {
                byte deta = 0;
                // Bits go most significant first, so the row's first pixel is bit 7. A pixel with
                // gray below 128 is 1, and indices past row_end add 0.
                for (int b = 0; b <= 7; b++) {
                    deta = (byte) (deta << 1);
                    deta += px2Byte(i * 8 + row_begin + b, row_end, bitmap_pixel);
                }
                sb_print_cmd_deta.append(byteToHex(deta));
            }
        }
        byte[] decompressHex = ConvertUtils.hexString2Bytes(sb_print_cmd_deta.toString());
        byte[] tmp = ZlibTool.compressData(decompressHex, 10);
        // A null result from the first compression is retried once with the same arguments.
        tmp = tmp == null ? ZlibTool.compressData(decompressHex, 10) : tmp;
        String compressHex = bytesToHex(tmp);
        // 宽度字节数、高度各补齐到4位, 压缩数据长度补齐到8位
        String widthHex = Integer.toHexString(deta_bitmap_covert_count);
        StringBuilder widthPad = new StringBuilder();
        while (widthPad.length() + widthHex.length() < 4) {
            widthPad.append("0");
        }
        String heightHex = Integer.toHexString(height);
        StringBuilder heightPad = new StringBuilder();
        while (heightPad.length() + heightHex.length() < 4) {
            heightPad.append("0");
        }
        String lengthHex = Integer.toHexString(compressHex.length() / 2);
        StringBuilder lengthPad = new StringBuilder();
        while (lengthPad.length() + lengthHex.length() < 8) {
            lengthPad.append("0");
        }
        sb.append("1B2321").append(widthPad).append(widthHex).append(heightPad).append(heightHex)
                .append(lengthPad).append(lengthHex).append(compressHex);
        return sb.toString();
    }

    /**
     * Uppercase hex, two digits per byte, in order; an empty array gives "".
     */
    public String bytesToHex(byte[] bytes) {
        final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Encodes the image in bands of 24 rows. Each band has a fixed prefix, the width as a low and
     * a high byte, then three bytes per column covering its 24 rows top to bottom, with dark
     * pixels as 1.
     */
    public String getBitMapHex(Bitmap bitmap, int dpi_px, String model) {
        StringBuilder sb = new StringBuilder();
        System.out.println("width:" + bitmap.getWidth() + (", height:") + bitmap.getHeight());
        //第一步，得到bitmap的宽，高
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] bitmap_pixel = new int[width * height];

        //第二步，得到每个像素点
        bitmap.getPixels(bitmap_pixel, 0, width, 0, 0, width, height);

        // There are ceil(height / 24) bands. Height 50 gives three, and the third covers rows 48
        // to 71 with rows 50 onward left white.
        for (int n = 0; n < bitmap.getHeight() / 24.0; n++) {
            //命令前导
            sb.append("1B2A21");
            //命令第2组数据
            sb.append(Integer.toHexString(bitmap.getWidth() % 256));
            //命令第3组数据
            String aString = Integer.toHexString(bitmap.getWidth() / 256);
            // The high byte is zero-padded to two digits; for width 384 the pair is "80" then
            // "01".
            if (aString.length() == 1) {
                aString = '0' + aString;
            }
            sb.append(aString);
            for (int i = 0; i < bitmap.getWidth(); i++) {
                for (int j = 0; j < 3; j++) {
                    int begin = n * 24 + j * 8;
                    int end = begin + 8;
                    byte deta = 0;
                    for (int b = begin; b < end; b++) {
                        deta = (byte) (deta << 1);
                        // Row b is checked against height before pixel b * width + i is read, so
                        // the last band never reads past the array.
                        deta += px2Byte(b, height, b * width + i, bitmap_pixel);
                    }
                    sb.append(byteToHex(deta));
                }
            }
            //命令结尾
            if (model.equals("v5") || model.equals("v5pro") || model.equals("v7") || model.equals("v7pro") || model.equals("v5n") || model.equals("v5npro") || model.equals("v10g")) {
                sb.append("1B33000A");
                if (n + 1 >= bitmap.getHeight() / 24.0) {
                    if (model.equals("v5") || model.equals("v5n") || model.equals("v7") || model.equals("v10g")) {
                        sb.append("1B6404");
                    } else {
                        sb.append("1B6406");
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Gray printing goes to the compressed frame encoder and dot printing to the per-row frame
     * encoder, both keyed by bq_from.
     */
    public String getBitMapHex_v5g(Bitmap bitmap, String bq_from, boolean is_gray_print, boolean gammaHandler, float gammavalue, boolean convertTo16, boolean neddAddSplitSymbol) {
        if (is_gray_print) {
            return bq95V2GrayHexWithCompress(bitmap, bq_from, gammaHandler, gammavalue, convertTo16, neddAddSplitSymbol);
        }
        return bq95V2DotHex(bitmap, bq_from);
    }

    /**
     * Same as the bq_from form of getBitMapHex_v5g with bq_from fixed to "V5C", which selects that
     * frame prefix and the CRC8 check.
     */
    public String getBitmapHex_v5c(Bitmap bitmap, boolean is_gray_print, boolean gammaHandle, float gammaValue, boolean convertTo16) {
        if (is_gray_print) {
            return bq95V2GrayHexWithCompress(bitmap, "V5C", gammaHandle, gammaValue, convertTo16, false);
        }
        return bq95V2DotHex(bitmap, "V5C");
    }

    /**
     * Encodes gray pixels in blocks of 20 rows and compresses each block with MinilzoTool. Each
     * block is wrapped in a frame with its raw and compressed lengths, a check value and "FF".
     */
    public String bq95V2GrayHexWithCompress(Bitmap bitmap, String bq_from, boolean gammaHandler, float gammavalue, boolean convertTo16, boolean neddAddSplitSymbol) {
        boolean needProcess = gammaHandler;
        Mat mat = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC3);
        Utils.bitmapToMat(bitmap, mat);
        Mat gImage = new Mat();
        Imgproc.cvtColor(mat, gImage, Imgproc.COLOR_BGRA2GRAY);
        Bitmap bitmap_gray = null;
        // gammaHandler runs the ProcessPictures chain with gammavalue, or with an automatic gamma
        // when it is -1.
        if (needProcess) {
            gImage = ProcessPictures.blurWithGuas(gImage);
            Mat gammaImage = ProcessPictures.gammaTransformation(gImage, gammavalue == -1 ? ProcessPictures.getChecksumsForGamma(gImage) : gammavalue);
            double enhancedParam = ProcessPictures.getEnhancedParam(gammaImage);
            gammaImage = ProcessPictures.enhancedImage(gammaImage, enhancedParam);
            Mat histogrammImage = ProcessPictures.equalizeHistogram(gammaImage, 2.0);
            Mat sharpedImage = ProcessPictures.sharpImage(histogrammImage);
            bitmap_gray = matToBitmap(sharpedImage);
            sharpedImage.release();
        } else {
            bitmap_gray = matToBitmap(gImage);
        }
        int width = bitmap_gray.getWidth();
        int height = bitmap_gray.getHeight();
        int[] bitmap_pixel = new int[width * height];
        bitmap_gray.getPixels(bitmap_pixel, 0, width, 0, 0, width, height);
        StringBuilder result = new StringBuilder();
        MinilzoTool minilzoTool = new MinilzoTool();
        List<String> rowHexList = new ArrayList<>();
        // 对每20行数据单独压缩，进行分包发送, 最后将所有行数据拼接在一起
        for (int rawRowLine = 0; rawRowLine < height; rawRowLine = rawRowLine + 20) {
            // The last block may be shorter: height 45 gives blocks of rows 0-19, 20-39 and 40-44.
            int maxBlockRawLine = Math.min(rawRowLine + 20, height);
            StringBuilder rowHex = new StringBuilder();
            for (int j = rawRowLine; j < maxBlockRawLine; j++) {
                for (int i = 0; i < width; i++) {
                    int index = j * width + i;
                    if (convertTo16) {
                        // With convertTo16 each pixel becomes one inverted hex digit, and the
                        // division is integer. Blue 200 gives 12 and the digit 3; white 255 gives
                        // 0, and black gives f.
                        double grayValue16 = (Color.blue(bitmap_pixel[index]) / 16);
                        grayValue16 = Math.ceil(grayValue16) > 15 ? 15 : Math.ceil(grayValue16);
                        rowHex.append(Integer.toHexString(15 - (int) grayValue16));
                    } else {
                        // Otherwise each pixel becomes two uninverted hex digits of its gray
                        // value.
                        String grayHex = Integer.toHexString(Color.blue(bitmap_pixel[index]));
                        if (grayHex.length() == 1) {
                            rowHex.append(0);
                        }
                        rowHex.append(grayHex);
                    }
                }
            }
            rowHexList.add(rowHex.toString());
        }
        String[] rows = rowHexList.toArray(new String[rowHexList.size()]);
        String[] rowHexArr = minilzoTool.compressStrings(rows);
        // One compressed string is needed per block. Any other count returns "", which hex()
        // reports as code -1.
        if (rowHexArr.length != rows.length) {
            Log.i(TAG, "bq95V2GrayHexWithCompress: 处理错误, 压缩数组与被压缩数组长度不一致");
            return "";
        }
        for (int index = 0; index < rowHexArr.length; index++) {
            String compressHex = rowHexArr[index];
            // Both lengths count bytes, half the hex length, and getFrameLenthOfHex writes them
            // little-endian.
            String resultHex = getFrameLenthOfHex(rows[index].length()) + getFrameLenthOfHex(compressHex.length()) + compressHex;
            String frameLenthOfHex = getFrameLenthOfHex(resultHex.length());
            // Frame layout: a prefix chosen by bq_from, the payload length, the payload, the check
            // value from getCheckValue, then "FF".
            result.append("V5C".equals(bq_from) ? "5688A500" : "5178CF00");
            result.append(frameLenthOfHex);
            result.append(resultHex);
            result.append(getCheckValue(bq_from, resultHex));
            result.append("FF");
            if (neddAddSplitSymbol) {
                result.append(hexSplitSymbol);
            }
        }
        mat.release();
        gImage.release();
        // The lowercase digits from toHexString are uppercased with the rest, so the whole result
        // is uppercase.
        return result.toString().toUpperCase();
    }

    /**
     * Halves a hex character count into bytes and writes it as two little-endian bytes. 600
     * characters are 300 bytes, "012c", returned as "2c01". It fits up to 0xFFFF bytes; past that
     * only the last two and first two digits are kept.
     */
    public String getFrameLenthOfHex(int lenth) {
        String frameLenthOfHex = Integer.toHexString(lenth / 2);
        for (int i = frameLenthOfHex.length(); i < 4; i++) {
            frameLenthOfHex = "0" + frameLenthOfHex;
        }
        return frameLenthOfHex.substring(frameLenthOfHex.length() - 2) + frameLenthOfHex.substring(0, 2);
    }

    /**
     * One frame per row: a fixed prefix chosen by bq_from, the row packed eight pixels per byte,
     * the check value, then "FF".
     */
    public String bq95V2DotHex(Bitmap bitmap, String bq_from) {
        StringBuilder sb = new StringBuilder();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] bitmap_pixel = new int[width * height];
        bitmap.getPixels(bitmap_pixel, 0, width, 0, 0, width, height);
        for (int j = 0; j < height; j++) {
            int row_begin = width * j;
            int row_end = row_begin + width;
            StringBuilder sb_deta = new StringBuilder();
            int deta_bitmap_covert_count = (int) Math.ceil(width / 8f);
            for (int i = 0; i < deta_bitmap_covert_count; i++) {
                byte deta = 0;
                // Pixels go least significant first, so the first pixel of each group is bit 0. A
                // group whose only dark pixel is the first gives 01.
                for (int b = 7; b >= 0; b--) {
                    deta = (byte) (deta << 1);
                    deta += px2Byte(i * 8 + row_begin + b, row_end, bitmap_pixel);
                }
                sb_deta.append(byteToHex(deta));
            }
            sb.append("V5C".equals(bq_from) ? "5688A4003000" : "5178A2003000");
            sb.append(sb_deta);
            sb.append(getCheckValue(bq_from, sb_deta.toString()));
            sb.append("FF");
        }
        return sb.toString().toUpperCase();
    }

    /**
     * One frame per row, with a full gray byte for each pixel. The prefix is fixed; only the check
     * value depends on bq_from.
     */
    public String bq95V2GrayHex(Bitmap bitmap, String bq_from) {
        Mat mat = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC3);
        Utils.bitmapToMat(bitmap, mat);
        Mat gImage = new Mat();
        Imgproc.cvtColor(mat, gImage, Imgproc.COLOR_BGRA2GRAY);
        Bitmap bitmap_gray = matToBitmap(gImage);
        int width = bitmap_gray.getWidth();
        int height = bitmap_gray.getHeight();
        int[] bitmap_pixel = new int[width * height];
        bitmap_gray.getPixels(bitmap_pixel, 0, width, 0, 0, width, height);
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < height; j++) {
            StringBuilder sb_deta = new StringBuilder();
            for (int i = 0; i < width; i++) {
                int index = j * width + i;
                // Color.blue is the gray value, since the gray Mat was spread into equal channels.
                byte deta = (byte) (Color.blue(bitmap_pixel[index]) & 0xff);
                sb_deta.append(byteToHex(deta));
            }
            sb.append("5178CF008001");
            sb.append(sb_deta);
            sb.append(getCheckValue(bq_from, sb_deta.toString()));
            sb.append("FF");
        }
        mat.release();
        gImage.release();
        return sb.toString().toUpperCase();
    }

    /**
     * Returns "" for any bq_from other than the three handled, so no check byte is added to the
     * frame.
     */
    public String getCheckValue(String bq_from, String hexStr) {
        if ("chongcheng".equals(bq_from) || "V5C".equals(bq_from)) {
            byte[] data = ConvertUtils.hexString2Bytes(hexStr);
            byte crc = ConvertUtils.calcCrc8(data, 0, data.length);
            return ConvertUtils.BinaryToHexString(new byte[]{crc});
        }
        // Sums the bytes and keeps the low byte as two lowercase digits. "0A0B" sums to 21 and
        // gives "15", and a sum of 300 gives "2c". In an odd-length string, the last single digit
        // counts as one byte.
        if ("chengong".equals(bq_from)) {
            int sum = 0;
            int group = hexStr.length() % 2 == 0 ? hexStr.length() / 2 : hexStr.length() / 2 + 1;
            for (int i = 0; i < group * 2; i = i + 2) {
                String deta = hexStr.substring(i, Math.min(i + 2, hexStr.length()));
                int tmp = Integer.parseInt(deta, 16);
                sum += tmp;
            }
            String result = Integer.toHexString(sum);
            result = result.length() % 2 == 0 ? result : 0 + result;
            result = result.substring(result.length() - 2);
            return result;
        }
        return "";
    }

    /**
     * Dot printing is delegated to V5g. Gray printing sends raw gray rows for one originBleName
     * value; for the others it sends a size-limited JPEG file as hex between fixed markers.
     */
    public String getBitMapHex_v5g(Bitmap bitmap, String ble_name_prex, int print_speed, int print_quelity, int energy, boolean is_gray_print, String image_path, String originBleName, int compressQuality, int shortSideMinSize, int maxDataLength) {
        V5g v5g = new V5g(ble_name_prex);
        String return_hex = null;
        if (!is_gray_print) {
            return_hex = v5g.getPrintData(bitmap, print_speed, print_quelity, energy);
        } else {
            if ("MXW010".equals(originBleName)) {
                return_hex = getMXW010GrayHex(bitmap);
            } else {
                String image = scaleImageForGrayPrint(bitmap, originBleName, compressQuality, shortSideMinSize, maxDataLength);
                return_hex = "5178A2" + imageToHex(image) + "5178A1";
                // The temporary JPEG is deleted once its bytes are in the hex string.
                File file_del = new File(image);
                file_del.delete();
            }
        }
        return return_hex;
    }

    /**
     * Like bq95V2GrayHex, but with its own fixed prefix and always a CRC8 check over each row.
     */
    public String getMXW010GrayHex(Bitmap bitmap) {
        Mat mat = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC3);
        Utils.bitmapToMat(bitmap, mat);
        Mat gImage = new Mat();
        Imgproc.cvtColor(mat, gImage, Imgproc.COLOR_BGRA2GRAY);
        Bitmap bitmap_gray = matToBitmap(gImage);
        int width = bitmap_gray.getWidth();
        int height = bitmap_gray.getHeight();
        int[] bitmap_pixel = new int[width * height];
        bitmap_gray.getPixels(bitmap_pixel, 0, width, 0, 0, width, height);
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < height; j++) {
            StringBuilder sb_deta = new StringBuilder();
            for (int i = 0; i < width; i++) {
                int index = j * width + i;
                byte deta = (byte) (Color.blue(bitmap_pixel[index]) & 0xff);
                sb_deta.append(byteToHex(deta));
            }
            sb.append("5178C0008001").append(sb_deta.toString());
            byte[] bytes = ConvertUtils.hexString2Bytes(sb_deta.toString());
            sb.append(ConvertUtils.BinaryToHexString(new byte[]{ConvertUtils.calcCrc8(bytes, 0, bytes.length)}));
            sb.append("FF");
        }
        mat.release();
        gImage.release();
        return sb.toString().toUpperCase();
    }

    /**
     * 图片按比例缩放并压缩, 保存后返回图片路径
     *
     * @param image 根据Bitmap图片压缩
     * @return
     */
    private String scaleImageForGrayPrint(Bitmap image, String originBleName, int compressQuality, int shortSideMinSize, int maxDataLength) {
        // The long side is set to 1280 and the short side follows the ratio. 384x1000 becomes
        // 491x1280, and 384x200 grows to 1280x666.
        int longSideMaxSize = 1280;
        int srcWidth = image.getWidth();
        int srcHeight = image.getHeight();
        int desWidth = longSideMaxSize;
        int desHeight = longSideMaxSize;
        if (srcWidth > srcHeight) {
            desHeight = srcHeight * longSideMaxSize / srcWidth;
        } else {
            desWidth = srcWidth * longSideMaxSize / srcHeight;
        }
        ByteArrayOutputStream jpgImageBos = new ByteArrayOutputStream();
        Bitmap bitmap_black = scaleAndaddSpaceForBQ95(image, desWidth, desHeight, shortSideMinSize);
        int length = 0;
        // Lowers the JPEG quality by 5 until the data fits maxDataLength or the next quality would
        // fall below 10. Starting at 80, the tries go 80, 75 and so on down to 10.
        while (true) {
            jpgImageBos.reset();
            bitmap_black.compress(Bitmap.CompressFormat.JPEG, compressQuality, jpgImageBos);
            int curLength = jpgImageBos.toByteArray().length;
            compressQuality -= 5;
            length = curLength;

            if (length <= maxDataLength) {
                break;
            }
            if (compressQuality < 10) {
                break;
            }
        }
        byte[] data = jpgImageBos.toByteArray();
        // The last compressed bytes are decoded and saved again through save_image, whose path is
        // returned.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        bitmap_black.recycle();
        return save_image(bitmap);
    }

    /**
     * Centres the resized image on a white RGB_565 canvas whose short side is raised to
     * shortSideMinSize. A 491x1280 portrait with 720 gets a 720x1280 canvas with the image at x
     * 114. Square images take the portrait branch.
     */
    private Bitmap scaleAndaddSpaceForBQ95(Bitmap originBitmap, int resizeWidth, int resizeHeight, int shortSideMinSize) {
        int withAfterSpace = 0;
        int heightAfterSpace = 0;
        if (resizeWidth > resizeHeight) {
            // 横图片，按照宽的
            if (resizeHeight < shortSideMinSize) {
                withAfterSpace = resizeWidth;
                heightAfterSpace = shortSideMinSize;
            } else {
                withAfterSpace = resizeWidth;
                heightAfterSpace = resizeHeight;
            }
        } else {
            if (resizeWidth < shortSideMinSize) {
                withAfterSpace = shortSideMinSize;
            } else {
                withAfterSpace = resizeWidth;
            }
            heightAfterSpace = resizeHeight;
        }
        int desBitmapLeft = (withAfterSpace - resizeWidth) / 2;
        int desBitmapTop = (heightAfterSpace - resizeHeight) / 2;
        Rect bitmapRect = new Rect(0, 0, originBitmap.getWidth(), originBitmap.getHeight());
        Rect desRect = new Rect(desBitmapLeft, desBitmapTop, resizeWidth + desBitmapLeft, resizeHeight + desBitmapTop);
        Bitmap bitmap_black = Bitmap.createBitmap(withAfterSpace, heightAfterSpace, Bitmap.Config.RGB_565);
        bitmap_black.eraseColor(Color.WHITE);
        Canvas cv_black = new Canvas(bitmap_black);
        cv_black.drawBitmap(originBitmap, bitmapRect, desRect, null);
        return bitmap_black;
    }

    /**
     * Reads the whole file and returns its bytes as lowercase hex, two digits each. On an
     * IOException it returns whatever was built so far.
     */
    private String imageToHex(String filePath) {
        StringBuilder result = new StringBuilder();
        try {
            //读取图片字节数组
            File file = new File(filePath);
            FileInputStream is = new FileInputStream(file);
            int size = (int) file.length();
            byte[] data = new byte[size];
            is.read(data);
            is.close();
            for (int i = 0; i < data.length; ++i) {
                String hex = Integer.toHexString(data[i] & 0xFF);
                if (hex.length() == 1) {
                    result.append("0");
                }
                result.append(hex);
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Packs two rows per packet: "55", a four-digit packet number, the rows packed eight pixels
     * per byte and padded with '0' to 96 bytes, then "00". A header and a trailer carrying the
     * packet count surround all packets.
     */
    public String getBitMapHex_v5m(Bitmap bitmap) {
        StringBuilder sb = new StringBuilder();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] bitmap_pixel = new int[width * height];
        bitmap.getPixels(bitmap_pixel, 0, width, 0, 0, width, height);
        Log.i(TAG, "getBitMapHex_v5m bitmap_height: " + height);
        int num = 0;
        // Height 5 gives three packets: rows 0-1, rows 2-3 and row 4 alone.
        for (int j = 0; j < height; j += 2) {
            StringBuilder tem_sb = new StringBuilder();
            for (int n = 0; n < 2; n++) {
                if ((j + n) >= height) {
                    break;
                }
                int row_begin = width * (j + n);
                int row_end = row_begin + width;
                int deta_bitmap_covert_count = (int) Math.ceil(width / 8f);
                for (int i = 0; i < deta_bitmap_covert_count; i++) {
                    StringBuilder sb_deta_temp = new StringBuilder();
                    for (int b = 7; b >= 0; ) {
                        sb_deta_temp.append(String.valueOf(px2Byte(row_begin + i * 8 + b, row_end, bitmap_pixel)));
                        b--;
                    }
                    // Bits are collected last pixel first and then reversed, so the first pixel
                    // becomes bit 7. A group whose only dark pixel is the first gives "80".
                    String temp_nums = Integer.toHexString(Integer.parseInt(sb_deta_temp.reverse().toString(), 2));
                    for (int k = temp_nums.length(); k < 2; k++) {
                        temp_nums = "0" + temp_nums;
                    }
                    tem_sb.append(temp_nums);
                }
            }
            // Width 384 fills exactly 96 bytes for two rows, so nothing is added. Longer data is
            // not cut.
            for (int i = tem_sb.length(); i < 96 * 2; i++) {
                tem_sb.append("0");
            }
            String packageIndex = Integer.toHexString(num);
            for (int i = packageIndex.length(); i < 4; i++) {
                packageIndex = "0" + packageIndex;
            }
            num++;
            sb.append("55");//帧起始符
            sb.append(packageIndex);//行索引
            sb.append(tem_sb);//图片数据
            sb.append("00");//帧结束符(无检验和)
        }
        // The count is big-endian, so three packets give "0003". The string built so far then gets
        // a second copy of this marker and count in front.
        sb.append("5A04");//帧起始符
        String total_package = Integer.toHexString(num);
        for (int i = total_package.length(); i < 4; i++) {
            total_package = "0" + total_package;
        }
        sb.append(total_package);//总包数
        sb.append("01");//页
        Log.i(TAG, "getBitMapHex_v5m: height" + height);
        Log.i(TAG, "getBitMapHex_v5m: total_package" + total_package);
        String return_hex = sb.toString().toUpperCase();
        sb = new StringBuilder();
        sb.append("5A04");//帧起始符
        sb.append(total_package);//总包数
        sb.append("00");//选择无校验
        // Final order: marker, count, "00", all packets, marker, count, "01".
        return_hex = sb.toString().toUpperCase() + return_hex;
        return return_hex;
    }

    /**
     * Builds a 384x384 test pattern whose row i is dark from column 0 to column i, and saves it as
     * an image. The pattern is then encoded in the same layout as getBitMapHexForV5xDotPrint.
     */
    public String getBitMapHexForV5xDotPrintTest() {
        int[][] init_data = new int[384][384];
        for (int i = 0; i < 384; i++) {
            for (int j = 0; j < 384; j++) {
                if (j <= i) {
                    init_data[i][j] = 1;
                } else {
                    init_data[i][j] = 0;
                }
            }
        }
        int[][] data = new int[384][384];
        for (int i = 0; i < data.length; i++) {
            // The rows are shared with init_data, not copied.
            data[i] = init_data[i];
        }
        save_image(data);
        int width = data[0].length;
        int height = data.length;
        int[] bitmap_pixel = new int[width * height];
        // Header: a fixed prefix, the height as two little-endian bytes, a CRC8 of those two
        // bytes, then "FF". Height 384 is 0x180, written "8001".
        StringBuilder sb_disp = new StringBuilder("2221A9000200");
        // 高度按低字节在前写入
        String hex_disp = Integer.toHexString(height);
        for (int k = hex_disp.length(); k < 4; k++) {
            hex_disp = "0" + hex_disp;
        }
        hex_disp = hex_disp.substring(hex_disp.length() - 2) + hex_disp.substring(0, 2);
        sb_disp.append(hex_disp);
        byte[] disp_bytes = ConvertUtils.hexString2Bytes(hex_disp.toString());
        byte crc = ConvertUtils.calcCrc8(disp_bytes, 0, disp_bytes.length);
        String crcVaue = ConvertUtils.BinaryToHexString(new byte[]{crc});
        sb_disp.append(crcVaue);
        sb_disp.append("FF");
        // 第一步，得到每个像素点
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                bitmap_pixel[j * width + i] = data[j][i];
            }
        }
        for (int j = 0; j < height; j++) {
            int row_begin = width * j;
            StringBuilder sb_deta = new StringBuilder();
            int deta_bitmap_covert_count = (int) Math.ceil(width / 8f);
            for (int i = 0; i < deta_bitmap_covert_count; i++) {
                byte deta = 0;
                for (int b = 7; b >= 0; b--) {
                    deta = (byte) (deta << 1);
                    // Values are already 0 or 1, so no gray threshold is applied.
                    deta += bitmap_pixel[row_begin + 8 * i + b] == 1 ? 1 : 0;
                }
                sb_deta.append(byteToHex(deta));
            }
            sb_disp.append(sb_deta);
        }
        return sb_disp.toString().toUpperCase();
    }

    /**
     * Same header as the plain dot encoder, but each row gets its own fixed prefix with "0000"
     * after it. It also counts the 0 and 1 bits, including the padding bits past each row.
     */
    public HexInfo getBitMapHexForV5xDotPrintOfSeriaPort(Bitmap bitmap) {
        StringBuilder sb_disp = new StringBuilder("2221A9000200");
        // 高度按低字节在前写入
        String hex_disp = Integer.toHexString(bitmap.getHeight());
        for (int k = hex_disp.length(); k < 4; k++) {
            hex_disp = "0" + hex_disp;
        }
        hex_disp = hex_disp.substring(hex_disp.length() - 2) + hex_disp.substring(0, 2);
        sb_disp.append(hex_disp);
        byte[] disp_bytes = ConvertUtils.hexString2Bytes(hex_disp.toString());
        byte crc = ConvertUtils.calcCrc8(disp_bytes, 0, disp_bytes.length);
        String crcVaue = ConvertUtils.BinaryToHexString(new byte[]{crc});
        sb_disp.append(crcVaue);
        sb_disp.append("FF");
        int zeroCount = 0;
        int oneCount = 0;
        //第一步，得到bitmap的宽，高
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] bitmap_pixel = new int[width * height];
        //第二步，得到每个像素点
        bitmap.getPixels(bitmap_pixel, 0, width, 0, 0, width, height);
        for (int j = 0; j < height; j++) {
            StringBuilder sb = new StringBuilder("2221A8003000");
            int row_begin = width * j;
            int row_end = row_begin + width;
            StringBuilder sb_deta = new StringBuilder();
            int deta_bitmap_covert_count = (int) Math.ceil(width / 8f);
            for (int i = 0; i < deta_bitmap_covert_count; i++) {
                byte deta = 0;
                for (int b = 7; b >= 0; b--) {
                    byte twoResult = px2Byte(row_begin + 8 * i + b, row_end, bitmap_pixel);
                    deta = (byte) (deta << 1);
                    deta += twoResult;
                    if (twoResult == 0) {
                        zeroCount++;
                    } else {
                        oneCount++;
                    }
                }
                sb_deta.append(byteToHex(deta));
            }
            sb.append(sb_deta).append("0000");
            sb_disp.append(sb);
        }
        return new HexInfo(zeroCount, oneCount, sb_disp.toString().toUpperCase());
    }

    /**
     * Header, then each row packed least significant bit first with dark pixels as 1. The counts
     * of 0 and 1 bits are passed to HexInfo.
     */
    public HexInfo getBitMapHexForV5xDotPrint(Bitmap bitmap) {
        StringBuilder sb_disp = new StringBuilder("2221A9000200");
        // 高度按低字节在前写入
        String hex_disp = Integer.toHexString(bitmap.getHeight());
        for (int k = hex_disp.length(); k < 4; k++) {
            hex_disp = "0" + hex_disp;
        }
        hex_disp = hex_disp.substring(hex_disp.length() - 2) + hex_disp.substring(0, 2);
        sb_disp.append(hex_disp);
        byte[] disp_bytes = ConvertUtils.hexString2Bytes(hex_disp.toString());
        byte crc = ConvertUtils.calcCrc8(disp_bytes, 0, disp_bytes.length);
        String crcVaue = ConvertUtils.BinaryToHexString(new byte[]{crc});
        sb_disp.append(crcVaue);
        sb_disp.append("FF");
        int zeroCount = 0;
        int oneCount = 0;
        //第一步，得到bitmap的宽，高
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] bitmap_pixel = new int[width * height];
        //第二步，得到每个像素点
        bitmap.getPixels(bitmap_pixel, 0, width, 0, 0, width, height);
        for (int j = 0; j < height; j++) {
            int row_begin = width * j;
            int row_end = row_begin + width;
            StringBuilder sb_deta = new StringBuilder();
            int deta_bitmap_covert_count = (int) Math.ceil(width / 8f);
            for (int i = 0; i < deta_bitmap_covert_count; i++) {
                byte deta = 0;
                for (int b = 7; b >= 0; b--) {
                    byte twoResult = px2Byte(row_begin + 8 * i + b, row_end, bitmap_pixel);
                    deta = (byte) (deta << 1);
                    deta += twoResult;
                    if (twoResult == 0) {
                        zeroCount++;
                    } else {
                        oneCount++;
                    }
                }
                sb_deta.append(byteToHex(deta));
            }
            sb_disp.append(sb_deta);
        }
        return new HexInfo(zeroCount, oneCount, sb_disp.toString().toUpperCase());
    }

    /**
     * Converts each pixel to gray, then quantizes to multiples of 16 and spreads the error to
     * neighbours in 32nds. The result holds gray values, not colours.
     */
    public int[] errorDiffusion(Bitmap oriImage) {
        // 获取灰度图
        int w = oriImage.getWidth();
        int h = oriImage.getHeight();
        int[] pixels = new int[w * h];
        oriImage.getPixels(pixels, 0, w, 0, 0, w, h);
        int i, j;
        int localPixel = 0;
        int grey;
        for (i = 0; i < w * h; i++) {
            //当前像素点
            localPixel = pixels[i];
            //先取出RGB通道值
            int r = (localPixel & 0x00ff0000) >> 16;
            int g = (localPixel & 0x0000ff00) >> 8;
            int b = (localPixel & 0x000000ff);
            grey = RGB2Gray(r, g, b);
            pixels[i] = grey;
        }
        for (j = 0; j < h; j++) {
            for (i = 0; i < w; i++) {
                //当前的灰度值
                localPixel = pixels[w * j + i];
                //处理本地像素
                int newPixel = Math.round(localPixel / 16) * 16;
                //防止超出0~255范围
                newPixel = newPixel > 255 ? 255 : newPixel;
                pixels[w * j + i] = newPixel;
                //计算误差
                int err = localPixel - newPixel;
                //开始处理周边的像素点
                if (i > 1) { //避免处理最左侧两列像素
                    if (i < w - 2) {  //避免处理最右侧两列像素
                        if (j < h - 2) {  //避免处理最下面两行像素
                            pixels[w * j + i + 1] += err * 5 / 32;
                            pixels[w * j + i + 2] += err * 3 / 32;
                            pixels[w * (j + 1) + i] += err * 5 / 32;
                            pixels[w * (j + 1) + i + 1] += err * 4 / 32;
                            pixels[w * (j + 1) + i + 2] += err * 2 / 32;
                            pixels[w * (j + 1) + i - 1] += err * 4 / 32;
                            pixels[w * (j + 1) + i - 2] += err * 2 / 32;
                            pixels[w * (j + 2) + i] += err * 3 / 32;
                            pixels[w * (j + 2) + i + 1] += err * 2 / 32;
                            pixels[w * (j + 2) + i - 1] += err * 2 / 32;
                        } else if (j < h - 1) {  //避免处理最底部一行
                            pixels[w * j + i + 1] += err * 5 / 32;
                            pixels[w * j + i + 2] += err * 3 / 32;
                            pixels[w * (j + 1) + i] += err * 5 / 32;
                            pixels[w * (j + 1) + i + 1] += err * 4 / 32;
                            pixels[w * (j + 1) + i + 2] += err * 2 / 32;
                            pixels[w * (j + 1) + i - 1] += err * 4 / 32;
                            pixels[w * (j + 1) + i - 2] += err * 2 / 32;
                        } else {  //处理最底部一行
                            pixels[w * j + i + 1] += err * 5 / 32;
                            pixels[w * j + i + 2] += err * 3 / 32;
                        }
                    } else if (i < w - 1) {  //处理右端第二列
                        if (j < h - 2) {
                            pixels[w * j + i + 1] += err * 5 / 32;
                            pixels[w * (j + 1) + i] += err * 5 / 32;
                            pixels[w * (j + 1) + i + 1] += err * 4 / 32;
                            pixels[w * (j + 1) + i - 1] += err * 4 / 32;
                            pixels[w * (j + 1) + i - 2] += err * 2 / 32;
                            pixels[w * (j + 2) + i] += err * 3 / 32;
                            pixels[w * (j + 2) + i + 1] += err * 2 / 32;
                            pixels[w * (j + 2) + i - 1] += err * 2 / 32;
                        } else if (j < h - 1) {
                            pixels[w * j + i + 1] += err * 5 / 32;
                            pixels[w * (j + 1) + i] += err * 5 / 32;
                            pixels[w * (j + 1) + i + 1] += err * 4 / 32;
                            pixels[w * (j + 1) + i - 1] += err * 4 / 32;
                            pixels[w * (j + 1) + i - 2] += err * 2 / 32;
                        } else {
                            pixels[w * j + i + 1] += err * 5 / 32;
                        }
                    } else {  //处理右端第一列
                        if (j < h - 2) {
                            pixels[w * (j + 1) + i] += err * 5 / 32;
                            pixels[w * (j + 1) + i - 1] += err * 4 / 32;
                            pixels[w * (j + 1) + i - 2] += err * 2 / 32;
                            pixels[w * (j + 2) + i] += err * 3 / 32;
                            pixels[w * (j + 2) + i - 1] += err * 2 / 32;
                        } else if (j < h - 1) {  //不处理右下角
                            pixels[w * (j + 1) + i] += err * 5 / 32;
                            pixels[w * (j + 1) + i - 1] += err * 4 / 32;
                            pixels[w * (j + 1) + i - 2] += err * 2 / 32;
                        } else {  //右下角像素点不处理

                        }
                    }
                } else if (i > 0) {  //处理左端第二列
                    if (j < h - 2) {
                        pixels[w * j + i + 1] += err * 5 / 32;
                        pixels[w * j + i + 2] += err * 3 / 32;
                        pixels[w * (j + 1) + i] += err * 5 / 32;
                        pixels[w * (j + 1) + i + 1] += err * 4 / 32;
                        pixels[w * (j + 1) + i + 2] += err * 2 / 32;
                        pixels[w * (j + 1) + i - 1] += err * 4 / 32;
                        pixels[w * (j + 2) + i] += err * 3 / 32;
                        pixels[w * (j + 2) + i + 1] += err * 2 / 32;
                        pixels[w * (j + 2) + i - 1] += err * 2 / 32;
                    } else if (j < h - 1) {
                        pixels[w * j + i + 1] += err * 5 / 32;
                        pixels[w * j + i + 2] += err * 3 / 32;
                        pixels[w * (j + 1) + i] += err * 5 / 32;
                        pixels[w * (j + 1) + i + 1] += err * 4 / 32;
                        pixels[w * (j + 1) + i + 2] += err * 2 / 32;
                        pixels[w * (j + 1) + i - 1] += err * 4 / 32;
                    } else {
                        pixels[w * j + i + 1] += err * 5 / 32;
                        pixels[w * j + i + 2] += err * 3 / 32;
                    }
                } else {  //处理左端第一列
                    if (j < h - 2) {
                        pixels[w * j + i + 1] += err * 5 / 32;
                        pixels[w * j + i + 2] += err * 3 / 32;
                        pixels[w * (j + 1) + i] += err * 5 / 32;
                        pixels[w * (j + 1) + i + 1] += err * 4 / 32;
                        pixels[w * (j + 1) + i + 2] += err * 2 / 32;
                        pixels[w * (j + 2) + i] += err * 3 / 32;
                        pixels[w * (j + 2) + i + 1] += err * 2 / 32;
                    } else if (j < h - 1) {
                        pixels[w * j + i + 1] += err * 5 / 32;
                        pixels[w * j + i + 2] += err * 3 / 32;
                        pixels[w * (j + 1) + i] += err * 5 / 32;
                        pixels[w * (j + 1) + i + 1] += err * 4 / 32;
                        pixels[w * (j + 1) + i + 2] += err * 2 / 32;
                    } else {  //处理最底部一行
                        pixels[w * j + i + 1] += err * 5 / 32;
                        pixels[w * j + i + 2] += err * 3 / 32;

                    }
                }
            }
        }
        return pixels;
    }

    /**
     * Header as for dot printing, then every pixel as one inverted hex digit with convertTo16, or
     * as two gray digits without it. HexInfo carries no dot counts.
     */
    public HexInfo getBitMapHexForV5xGrayPrint(Bitmap bitmap, boolean needProcess, boolean convertTo16, float gammavalue) {
        Mat mat = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC3);
        Utils.bitmapToMat(bitmap, mat);
        Mat gImage = new Mat();
        Imgproc.cvtColor(mat, gImage, Imgproc.COLOR_BGRA2GRAY);
        Bitmap bitmap_gray = null;
        // needProcess runs the ProcessPictures chain with gammavalue, which is chosen
        // automatically when it is -1.
        if (needProcess) {
            gImage = ProcessPictures.blurWithGuas(gImage);
            Mat gammaImage = ProcessPictures.gammaTransformation(gImage, gammavalue == -1 ? ProcessPictures.getChecksumsForGamma(gImage) : gammavalue);
            double enhancedParam = ProcessPictures.getEnhancedParam(gammaImage);
            gammaImage = ProcessPictures.enhancedImage(gammaImage, enhancedParam);
            Mat histogrammImage = ProcessPictures.equalizeHistogram(gammaImage, 2.0);
            Mat sharpedImage = ProcessPictures.sharpImage(histogrammImage);
            bitmap_gray = matToBitmap(sharpedImage);
            sharpedImage.release();
        } else {
            bitmap_gray = matToBitmap(gImage);
        }
        StringBuilder sb_disp = new StringBuilder("2221A9000200");
        // 高度按低字节在前写入
        String hex_disp = Integer.toHexString(bitmap_gray.getHeight());
        for (int k = hex_disp.length(); k < 4; k++) {
            hex_disp = "0" + hex_disp;
        }
        hex_disp = hex_disp.substring(hex_disp.length() - 2) + hex_disp.substring(0, 2);
        sb_disp.append(hex_disp);
        byte[] disp_bytes = ConvertUtils.hexString2Bytes(hex_disp.toString());
        byte crc = ConvertUtils.calcCrc8(disp_bytes, 0, disp_bytes.length);
        String crcVaue = ConvertUtils.BinaryToHexString(new byte[]{crc});
        sb_disp.append(crcVaue);
        sb_disp.append("FF");
        int width = bitmap_gray.getWidth();
        int height = bitmap_gray.getHeight();
        int[] bitmap_pixel = new int[width * height];
        bitmap_gray.getPixels(bitmap_pixel, 0, width, 0, 0, width, height);
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int index = j * width + i;
                if (convertTo16) {
                    double grayValue16 = (Color.blue(bitmap_pixel[index]) / 16);
                    grayValue16 = Math.ceil(grayValue16) > 15 ? 15 : Math.ceil(grayValue16);
                    sb_disp.append(Integer.toHexString(15 - (int) grayValue16));
                } else {
                    byte deta = (byte) (Color.blue(bitmap_pixel[index]) & 0xff);
                    sb_disp.append(byteToHex(deta));
                }
            }
        }
        mat.release();
        gImage.release();
        return new HexInfo(0, 0, sb_disp.toString().toUpperCase());
    }

    /**
     * Same header, but each row gets its own fixed prefix with "0000" after it, and pixels always
     * use the inverted one-digit form. When processing is on, the gamma is always automatic.
     */
    public HexInfo getBitMapHexForV5xGrayPrintOfSeriaPort(Bitmap bitmap, boolean needProcess, boolean convertTo16) {
        Mat mat = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC3);
        Utils.bitmapToMat(bitmap, mat);
        Mat gImage = new Mat();
        Imgproc.cvtColor(mat, gImage, Imgproc.COLOR_BGRA2GRAY);
        Bitmap bitmap_gray = null;
        if (needProcess) {
            gImage = ProcessPictures.blurWithGuas(gImage);
            Mat gammaImage = ProcessPictures.gammaTransformation(gImage, ProcessPictures.getChecksumsForGamma(gImage));
            double enhancedParam = ProcessPictures.getEnhancedParam(gammaImage);
            gammaImage = ProcessPictures.enhancedImage(gammaImage, enhancedParam);
            Mat histogrammImage = ProcessPictures.equalizeHistogram(gammaImage, 2.0);
            Mat sharpedImage = ProcessPictures.sharpImage(histogrammImage);
            bitmap_gray = matToBitmap(sharpedImage);
            sharpedImage.release();
        } else {
            bitmap_gray = matToBitmap(gImage);
        }
        StringBuilder sb_disp = new StringBuilder("2221A9000200");
        // 高度按低字节在前写入
        String hex_disp = Integer.toHexString(bitmap_gray.getHeight());
        for (int k = hex_disp.length(); k < 4; k++) {
            hex_disp = "0" + hex_disp;
        }
        hex_disp = hex_disp.substring(hex_disp.length() - 2) + hex_disp.substring(0, 2);
        sb_disp.append(hex_disp);
        byte[] disp_bytes = ConvertUtils.hexString2Bytes(hex_disp.toString());
        byte crc = ConvertUtils.calcCrc8(disp_bytes, 0, disp_bytes.length);
        String crcVaue = ConvertUtils.BinaryToHexString(new byte[]{crc});
        sb_disp.append(crcVaue);
        sb_disp.append("FF");
        int width = bitmap_gray.getWidth();
        int height = bitmap_gray.getHeight();
        int[] bitmap_pixel = new int[width * height];
        bitmap_gray.getPixels(bitmap_pixel, 0, width, 0, 0, width, height);
        for (int j = 0; j < height; j++) {
            StringBuilder sb = new StringBuilder("2221A800C000");
            for (int i = 0; i < width; i++) {
                int index = j * width + i;
                double grayValue16 = (Color.blue(bitmap_pixel[index]) / 16);
                grayValue16 = Math.ceil(grayValue16) > 15 ? 15 : Math.ceil(grayValue16);
                sb.append(Integer.toHexString(15 - (int) grayValue16));
            }
            sb.append("0000");
            sb_disp.append(sb);
        }
        mat.release();
        gImage.release();
        return new HexInfo(0, 0, sb_disp.toString().toUpperCase());
    }

    /**
     * Picks one of the four encoders by the serial-port and gray flags.
     */
    public HexInfo getBitMapHex_v5x(Bitmap bitmap, boolean isGrayPrint, boolean gammaHandle, boolean convertTo16, boolean isSerialPort, float gammaValue) {
        if (isSerialPort) {
            if (isGrayPrint) {
                return getBitMapHexForV5xGrayPrintOfSeriaPort(bitmap, gammaHandle, convertTo16);
            } else {
                return getBitMapHexForV5xDotPrintOfSeriaPort(bitmap);
            }
        } else {
            if (isGrayPrint) {
                return getBitMapHexForV5xGrayPrint(bitmap, gammaHandle, convertTo16, gammaValue);
            } else {
                return getBitMapHexForV5xDotPrint(bitmap);
            }
        }
    }

    /**
     * Writes a fixed prefix, width/8 as a hex byte followed by "00", and the height little-endian,
     * then each row packed most significant bit first. Width 384 and height 200 give "3000" and
     * "c800".
     */
    public String getBitMapHex_v7s(Bitmap bitmap, String model) {
        System.out.println("w:" + bitmap.getWidth() + ", h:" + bitmap.getHeight());
        StringBuilder sb = new StringBuilder("1D763000");
        sb.append(Integer.toHexString(bitmap.getWidth() / 8) + "00");
        String hex_disp = Integer.toHexString(bitmap.getHeight());
        for (int k = hex_disp.length(); k < 4; k++) {
            hex_disp = "0" + hex_disp;
        }
        hex_disp = hex_disp.substring(hex_disp.length() - 2, hex_disp.length()) + hex_disp.substring(0, 2);
        sb.append(hex_disp);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Log.i(TAG, "width:" + width + ", height:" + height + "; size=" + (width * height) + "," + bitmap.getConfig());
        int[] bitmap_pixel = new int[width * height];
        bitmap.getPixels(bitmap_pixel, 0, width, 0, 0, width, height);
        for (int j = 0; j < bitmap.getHeight(); j++) {
            int row_begin = width * j;
            int row_end = row_begin + width;
            int deta_bitmap_covert_count = (int) Math.ceil(bitmap.getWidth() / 8f);
            for (int i = 0; i < deta_bitmap_covert_count; i++) {
                byte deta = 0;
                for (int b = 0; b < 8; b++) {
                    deta = (byte) (deta << 1);
                    deta += px2Byte(row_begin + 8 * i + b, row_end, bitmap_pixel);
                }
                sb.append(byteToHex(deta));
            }
        }
        // Not uppercased, so the digits from byteToHex stay lowercase.
        return sb.toString();
    }

    /**
     * Writes the height little-endian after a prefix chosen by model. Each row is packed most
     * significant bit first and padded with zero bytes to 104 bytes for "v8", or 160 otherwise.
     */
    public String getBitMapHex_v8(Bitmap bitmap, String model) {
        System.out.println("w:" + bitmap.getWidth() + ", h:" + bitmap.getHeight());
        StringBuilder sb;
        if (model.equals("v8")) {
            sb = new StringBuilder("1D8230006800");
        } else {
            sb = new StringBuilder("1D823000A000");
        }
        String hex_disp = Integer.toHexString(bitmap.getHeight());
        for (int k = hex_disp.length(); k < 4; k++) {
            hex_disp = "0" + hex_disp;
        }
        hex_disp = hex_disp.substring(hex_disp.length() - 2, hex_disp.length()) + hex_disp.substring(0, 2);
        sb.append(hex_disp);
        System.out.println("return_hex:" + sb);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Log.i(TAG, "width:" + width + ", height:" + height + "; size=" + (width * height) + "," + bitmap.getConfig());
        int[] bitmap_pixel = new int[width * height];
        Log.i(TAG, "bitmap_pixel success");
        bitmap.getPixels(bitmap_pixel, 0, width, 0, 0, width, height);
        Log.i(TAG, "bitmap_pixel success 2");
        for (int j = 0; j < bitmap.getHeight(); j++) {
            int row_begin = width * j;
            int row_end = row_begin + width;
            int deta_bitmap_covert_count = (int) Math.ceil(bitmap.getWidth() / 8f);
            for (int i = 0; i < deta_bitmap_covert_count; i++) {
                byte deta = 0;
                for (int b = 0; b < 8; b++) {
                    deta = (byte) (deta << 1);
                    deta += px2Byte(row_begin + 8 * i + b, row_end, bitmap_pixel);
                }
                sb.append(byteToHex(deta));
            }
            // 每行补零到固定字节数
            int deta_total_linefeeder = model.equals("v8") ? 104 : 160;
            for (int k = 0; k < deta_total_linefeeder - Math.ceil(bitmap.getWidth() / 8f); k++) {
                sb.append(byteToHex((byte) 0));
            }
        }
        // 按4000字符分段输出到日志
        Boolean showDetail = true;
        if (showDetail) {
            // Prints the hex to stdout in 4000-character pieces; the returned string is
            // unaffected.
            int pkgSize = 4000;
            int packageCount = (int) Math.ceil(sb.toString().length() / (float) pkgSize);
            for (int i = 0; i < packageCount; i++) {
                if (i < packageCount - 1) {
                    System.out.println("n:" + i + ", hex:" + sb.toString().substring(i * pkgSize, (i + 1) * pkgSize));
                } else {
                    System.out.println("n:" + i + ", hex:" + sb.toString().substring(i * pkgSize, sb.toString().length()));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Same layout as getBitMapHex_v8, with its own prefix and rows padded to 216 bytes. Width 384
     * gives 48 data bytes and 168 zero bytes.
     */
    public String getBitMapHex_v10(Bitmap bitmap) {
        System.out.println("w:" + bitmap.getWidth() + ", h:" + bitmap.getHeight());
        StringBuilder sb = new StringBuilder("1D823000D800");

        String hex_disp = Integer.toHexString(bitmap.getHeight());
        for (int k = hex_disp.length(); k < 4; k++) {
            hex_disp = "0" + hex_disp;
        }
        hex_disp = hex_disp.substring(hex_disp.length() - 2, hex_disp.length()) + hex_disp.substring(0, 2);
        sb.append(hex_disp);

        System.out.println("return_hex:" + sb);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Log.i(TAG, "width:" + width + ", height:" + height + "; size=" + (width * height) + "," + bitmap.getConfig());
        int[] bitmap_pixel = new int[width * height];
        Log.i(TAG, "bitmap_pixel success");
        bitmap.getPixels(bitmap_pixel, 0, width, 0, 0, width, height);
        Log.i(TAG, "bitmap_pixel success 2");
        for (int j = 0; j < bitmap.getHeight(); j++) {
            int row_begin = width * j;
            int row_end = row_begin + width;
            int deta_bitmap_covert_count = (int) Math.ceil(bitmap.getWidth() / 8f);
            for (int i = 0; i < deta_bitmap_covert_count; i++) {
                byte deta = 0;
                for (int b = 0; b < 8; b++) {
                    deta = (byte) (deta << 1);
                    deta += px2Byte(row_begin + 8 * i + b, row_end, bitmap_pixel);
                }
                sb.append(byteToHex(deta));
            }
            // 每行补零到216字节
            int deta_total_linefeeder = (int) (216 - Math.ceil(bitmap.getWidth() / 8f));
            for (int i = 0; i < deta_total_linefeeder; i++) {
                sb.append(byteToHex((byte) 0));
            }
        }
        // 按4000字符分段输出到日志
        Boolean showDetail = true;
        if (showDetail) {
            int pkgSize = 4000;
            int packageCount = (int) Math.ceil(sb.toString().length() / (float) pkgSize);
            for (int i = 0; i < packageCount; i++) {
                if (i < packageCount - 1) {
                    System.out.println("n:" + i + ", hex:" + sb.toString().substring(i * pkgSize, (i + 1) * pkgSize));
                } else {
                    System.out.println("n:" + i + ", hex:" + sb.toString().substring(i * pkgSize, sb.toString().length()));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Two lowercase hex digits; byte -1 gives "ff".
     */
    private String byteToHex(byte b) {
        String hex = Integer.toHexString(b & 0xFF);
        if (hex.length() < 2) {
            hex = '0' + hex;
        }
        return hex;
    }

    /**
     * current_row_nums 小于 total_row_nums 时, 取 current_index 处像素, 灰度小于128返回1
     *
     * @param current_row_nums 当前行号
     * @param total_row_nums   总行数
     * @param current_index    像素索引
     * @param bitmap_pixel     图片的像素集合
     * @return 0，1
     */
    private byte px2Byte(int current_row_nums, int total_row_nums, int current_index, int[] bitmap_pixel) {
        byte ret = 0;
        if (current_row_nums < total_row_nums) {
            int pixel = bitmap_pixel[current_index];
            int r = (pixel & 0x00ff0000) >> 16;
            int g = (pixel & 0x0000ff00) >> 8;
            int bb = (pixel & 0x000000ff);
            // Alpha is ignored. Pure red gives gray 76, which counts as dark.
            int gray = RGB2Gray(r, g, bb);
            if (gray < 128) {
                ret = 1;
            }
        }
        return ret;
    }

    /**
     * current_index counts through the whole image. An index at or past row_end returns 0, so bits
     * past a row's last pixel are white. With width 10, the second byte reads only indices 8 and
     * 9.
     */
    private byte px2Byte(int current_index, int row_end_index, int[] bitmap_pixel) {
        byte ret = 0;
        if (current_index < row_end_index) {
            int pixel = bitmap_pixel[current_index];
            int r = (pixel & 0x00ff0000) >> 16;
            int g = (pixel & 0x0000ff00) >> 8;
            int bb = (pixel & 0x000000ff);
            int gray = RGB2Gray(r, g, bb);
            if (gray < 128) {
                ret = 1;
            }
        }
        return ret;
    }

    /**
     * Reads pixel (x, y) through getPixel. Returns 0 outside the bitmap, and 1 when the gray value
     * is below 128.
     */
    private byte px2Byte(int x, int y, Bitmap bit) {
        byte ret = 0;
        if (x < bit.getWidth() && y < bit.getHeight()) {
            int pixel = bit.getPixel(x, y);
            int r = (pixel & 0x00ff0000) >> 16;
            int g = (pixel & 0x0000ff00) >> 8;
            int bb = (pixel & 0x000000ff);
            int gray = RGB2Gray(r, g, bb);
            if (gray < 128) {
                ret = 1;
            }
        }
        return ret;
    }

    /**
     * Null or recycled bitmaps come back unchanged. Otherwise the image is resized through a
     * three-channel Mat with OpenCV's default bilinear interpolation, so the result is RGB_565
     * without alpha.
     */
    public Bitmap resize(Bitmap paramBitmap, int new_width, int new_height) {
        if (paramBitmap == null || paramBitmap.isRecycled()) {
            return paramBitmap;
        }
        Mat mat = bitmapToMat(paramBitmap);
        Mat resizeMat = new Mat();
        Imgproc.resize(mat, resizeMat, new Size(new_width, new_height));
        Bitmap resizeBmp = matToBitmap(resizeMat);
        mat.release();
        resizeMat.release();
        return resizeBmp;
    }

    /**
     * Three-channel Mats become RGB_565 bitmaps, and one- or four-channel Mats become ARGB_8888.
     */
    public Bitmap matToBitmap(Mat paramMat) {
        Log.i(TAG, "matToBitmap channels" + paramMat.channels() + ";type:" + paramMat.type());
        Bitmap bitmap = null;
        if (paramMat.channels() == 3) {
            bitmap = Bitmap.createBitmap(paramMat.cols(), paramMat.rows(), Bitmap.Config.RGB_565);
        } else {
            bitmap = Bitmap.createBitmap(paramMat.cols(), paramMat.rows(), Bitmap.Config.ARGB_8888);
        }
        Utils.matToBitmap(paramMat, bitmap);
        return bitmap;
    }

    /**
     * Whitens blue areas: hue 100 to 140 with saturation and value at least 50, on OpenCV's 0-180
     * hue scale. The mask gets HSV (0, 0, 255), which converts to white, and the saturating add
     * turns those pixels white while the rest gain zero. paramMat is converted to three channels
     * in place.
     */
    public Mat cutBlue(Mat paramMat) {
        Mat tMat = new Mat();
        Mat hsv = new Mat();
        Imgproc.cvtColor(paramMat, paramMat, Imgproc.COLOR_BGRA2BGR);
        Imgproc.cvtColor(paramMat, hsv, Imgproc.COLOR_RGB2HSV);
        Mat blue_mask = new Mat();
        Core.inRange(hsv, new Scalar(100, 50, 50), new Scalar(140, 255, 255), blue_mask);
        Mat blue = new Mat(hsv.size(), hsv.type(), new Scalar(0, 0, 255));
        blue.copyTo(tMat, blue_mask);
        Imgproc.cvtColor(tMat, tMat, Imgproc.COLOR_HSV2RGB);
        Core.add(paramMat, tMat, tMat);
        hsv.release();
        blue_mask.release();
        blue.release();
        return tMat;
    }

    public Mat cutRed(Mat paramMat) {
        Mat tMat = new Mat();
        Mat hsv = new Mat();

        Imgproc.cvtColor(paramMat, paramMat, Imgproc.COLOR_BGRA2BGR);
        Imgproc.cvtColor(paramMat, hsv, Imgproc.COLOR_RGB2HSV);

        Mat red_mask1 = new Mat();
        Mat red_mask2 = new Mat();
        Mat red_mask = new Mat();
        // Red wraps around the hue scale, so two ranges are needed. They do not overlap, so the
        // XOR gives their union.
        Core.inRange(hsv, new Scalar(0, 50, 50), new Scalar(10, 255, 255), red_mask1);
        Core.inRange(hsv, new Scalar(170, 50, 50), new Scalar(180, 255, 255), red_mask2);
        Core.bitwise_xor(red_mask1, red_mask2, red_mask);
        Mat red = new Mat(hsv.size(), hsv.type(), new Scalar(0, 0, 255));

        red.copyTo(tMat, red_mask);

        Imgproc.cvtColor(tMat, tMat, Imgproc.COLOR_HSV2RGB);
        Core.add(paramMat, tMat, tMat);
        hsv.release();
        red_mask.release();
        red.release();
        red_mask2.release();
        red_mask1.release();
        return tMat;
    }

    public Mat cutRedAndBlue(Mat paramMat) {
        Mat tMat = new Mat();
        Mat hsv = new Mat();

        Imgproc.cvtColor(paramMat, paramMat, Imgproc.COLOR_BGRA2BGR);
        Imgproc.cvtColor(paramMat, hsv, Imgproc.COLOR_RGB2HSV);

        Mat red_mask1 = new Mat();
        Mat red_mask2 = new Mat();
        Mat red_mask = new Mat();
        Mat blue_mask = new Mat();
        Core.inRange(hsv, new Scalar(0, 50, 50), new Scalar(10, 255, 255), red_mask1);
        Core.inRange(hsv, new Scalar(170, 50, 50), new Scalar(180, 255, 255), red_mask2);
        Core.inRange(hsv, new Scalar(100, 50, 50), new Scalar(140, 255, 255), blue_mask);
        Core.bitwise_xor(red_mask1, red_mask2, red_mask);
        // The blue range does not overlap the red ones, so this XOR also acts as a union.
        Core.bitwise_xor(red_mask, blue_mask, red_mask);
        Mat red = new Mat(hsv.size(), hsv.type(), new Scalar(0, 0, 255));

        red.copyTo(tMat, red_mask);

        Imgproc.cvtColor(tMat, tMat, Imgproc.COLOR_HSV2RGB);
        Core.add(paramMat, tMat, tMat);
        hsv.release();
        red_mask.release();
        red.release();
        red_mask2.release();
        red_mask1.release();
        blue_mask.release();
        return tMat;
    }

    /**
     * Flattens the background, applies gammaValue as a fixed gamma, optionally removes colours,
     * then applies the adaptive threshold with offset thresholdOffset + 9.
     */
    public Bitmap getBinaryBitmap(Bitmap paramBitmap, float gammaValue, boolean removeRed, boolean removeBlue, int thresholdOffset) {
        Log.i(TAG, "gammaValue:" + gammaValue + "_removeRed:" + removeRed + "_removeBlue:" + removeBlue + "_thresholdOffset:" + thresholdOffset);
        Mat source = bitmapToMat(paramBitmap);
        Mat flattened = reduceBackGroundAlgorithm(source);
        Mat gray = new Mat();
        Mat adjusted = gamma(flattened, gammaValue);
        if (removeRed && !removeBlue) {
            adjusted = cutRed(adjusted);
        } else if (!removeRed && removeBlue) {
            adjusted = cutBlue(adjusted);
        } else if (removeRed && removeBlue) {
            adjusted = cutRedAndBlue(adjusted);
        }
        Imgproc.cvtColor(adjusted, gray, Imgproc.COLOR_RGB2GRAY);
        Mat binary = new Mat();
        // Block size 45: a pixel turns white when it is above the Gaussian-weighted local mean
        // minus the offset. With a local mean of 200 and offset 48 the cut is 152, so 150 turns
        // black and 160 white.
        Imgproc.adaptiveThreshold(gray, binary, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, 45, thresholdOffset + 9);
        Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(1, 1));
        Imgproc.erode(binary, binary, kernel);
        Bitmap bitmap = matToBitmap(binary);
        source.release();
        flattened.release();
        gray.release();
        adjusted.release();
        binary.release();
        return bitmap;
    }

    /**
     * 根据平均亮度选取gamma值后二值化
     *
     * @param paramBitmap
     * @param removeRed
     * @param removeBlue
     * @param thresholdOffset
     * @return
     */
    public Bitmap getBinaryBitmap(Bitmap paramBitmap, boolean removeRed, boolean removeBlue, int thresholdOffset) {
        // Flattens the background, picks the gamma from the mean brightness, removes colours as
        // requested, then applies the adaptive threshold. The offset is thresholdOffset + 9, so the
        // default slide_value of 39 gives 48.
        Mat source = bitmapToMat(paramBitmap);
        Mat flattened = reduceBackGroundAlgorithm(source);
        Mat gray = new Mat();
        // Only the first channel's mean is used. A mean of 205 gives gamma 0.7, 245 gives 1, 175
        // gives 1 and 100 gives 1.8.
        double meanBrightness = Core.mean(flattened).val[0];
        float gammaValue = 1f;
        if (meanBrightness >= 180) {
            if (meanBrightness < 190) {
                gammaValue = 0.9f;
            } else if (meanBrightness < 200) {
                gammaValue = 0.8f;
            } else if (meanBrightness < 210) {
                gammaValue = 0.7f;
            } else if (meanBrightness < 220) {
                gammaValue = 0.6f;
            } else if (meanBrightness < 230) {
                gammaValue = 0.5f;
            } else if (meanBrightness < 240) {
                gammaValue = 0.4f;
            } else if (meanBrightness < 250) {
                gammaValue = 1f;
            } else {
                gammaValue = 0.2f;
            }
        } else {
            if (meanBrightness < 120) {
                gammaValue = 1.8f;
            } else if (meanBrightness < 130) {
                gammaValue = 1.7f;
            } else if (meanBrightness < 140) {
                gammaValue = 1.5f;
            } else if (meanBrightness < 150) {
                gammaValue = 1.4f;
            } else if (meanBrightness < 160) {
                gammaValue = 1.3f;
            } else if (meanBrightness < 170) {
                gammaValue = 1.2f;
            } else {
                gammaValue = 1f;
            }
        }
        Mat adjusted = gamma(flattened, gammaValue);
        if (removeRed && !removeBlue) {
            adjusted = cutRed(adjusted);
        } else if (!removeRed && removeBlue) {
            adjusted = cutBlue(adjusted);
        } else if (removeRed && removeBlue) {
            adjusted = cutRedAndBlue(adjusted);
        }
        Imgproc.cvtColor(adjusted, gray, Imgproc.COLOR_RGB2GRAY);
        Mat binary = new Mat();
        Imgproc.adaptiveThreshold(gray, binary, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, 45, thresholdOffset + 9);
        Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(1, 1));
        Imgproc.erode(binary, binary, kernel);
        Bitmap bitmap = matToBitmap(binary);
        source.release();
        flattened.release();
        gray.release();
        adjusted.release();
        binary.release();
        return bitmap;
    }

    /**
     * Divides the image by a smoothed estimate of its own background, so even paper turns white
     * while marks keep their contrast. Edges are found on a sharpened gray copy and thickened into
     * a mask. The estimate mixes a 101x101 box blur and the image half and half, and on the mask
     * it is the blur alone.
     */
    public Mat reduceBackGroundAlgorithm(Mat paramMat) {
        Mat blurred = new Mat();
        Imgproc.GaussianBlur(paramMat, blurred, new Size(3, 3), 0, 0);
        Mat gray = new Mat();
        Imgproc.cvtColor(blurred, gray, Imgproc.COLOR_RGBA2GRAY);
        blurred.release();
        // 锐化卷积核
        Mat sharpened = new Mat();
        Mat kernel = new Mat(3, 3, CvType.CV_32F, new Scalar(0));
        kernel.put(0, 1, -1);
        kernel.put(1, 0, -1);
        kernel.put(1, 2, -1);
        kernel.put(2, 1, -1);
        kernel.put(1, 1, 5);
        // The kernel has centre 5 and its four side neighbours -1, which sharpens while keeping
        // overall brightness.
        Imgproc.filter2D(gray, sharpened, -1, kernel);
        gray.release();
        kernel.release();
        //描绘边缘
        Mat edges = new Mat();
        Imgproc.Canny(sharpened, edges, 85, 255);
        sharpened.release();
        Mat square = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3, 3));
        Mat dilate_map = new Mat();
        // Dilating, eroding and dilating again with a 3x3 square closes small gaps and widens the
        // edge mask by one pixel.
        Imgproc.dilate(edges, dilate_map, square, new Point(-1, -1), 1);
        Imgproc.erode(dilate_map, dilate_map, square, new Point(-1, -1), 1);
        Imgproc.dilate(dilate_map, dilate_map, square, new Point(-1, -1), 1);
        edges.release();
        square.release();
        /**
         * 进行滤波运算
         */
        Mat background = new Mat();
        Mat dstImg = new Mat();
        Mat src = new Mat();
        Mat blur = new Mat();
        Mat result = new Mat();

        Imgproc.blur(paramMat, background, new Size(101, 101));
        Core.addWeighted(background, 0.5, paramMat, 0.5, 0.0, dstImg);
        // On edges the estimate is the blur alone. Text at 50 on paper at 200 gives 50 / 200 =
        // 0.25, about 64, while a flat area matches its estimate and reaches about 255.
        background.copyTo(dstImg, dilate_map);
        dilate_map.release();
        background.release();
        Imgproc.GaussianBlur(dstImg, dstImg, new Size(3, 3), 0);
        dstImg.convertTo(blur, CvType.CV_32FC3, 1.0f / 255);
        dstImg.release();
        paramMat.convertTo(src, CvType.CV_32FC3, 1.0f / 255);
        Core.divide(src, blur, result);
        src.release();
        blur.release();
        // Ratios above 1 saturate at 255 when scaled back to 8 bits.
        result.convertTo(result, CvType.CV_8UC3, 255);
        return result;
    }

    //   Base64 转 Bitmap
    public static Bitmap base64ToBitmap(String base64) {
        byte[] decode = android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decode, 0, decode.length);
    }

    //   Bitmap 转 Base64
    public static String bitmapToBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                result = android.util.Base64.encodeToString(bitmapBytes, android.util.Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Runs the ProcessPictures steps before Sierra dithering; gammaValue = -1 picks the gamma from
     * the blurred image. Any exception returns the input.
     */
    public Bitmap getFlyodBitmapNew(Bitmap paramBitmap, float gammaValue) {
        if (!isInitDebug) {
            return paramBitmap;
        }
        try {
            Mat matsrc = new Mat(paramBitmap.getHeight(), paramBitmap.getWidth(), CvType.CV_8UC3);
            Utils.bitmapToMat(paramBitmap, matsrc);
            Mat gImage = new Mat();
            Imgproc.cvtColor(matsrc, gImage, Imgproc.COLOR_BGRA2GRAY);
            Mat blurImage = ProcessPictures.blurWithGuas(gImage);
            Mat gammaImage = ProcessPictures.gammaTransformation(blurImage, gammaValue == -1 ? ProcessPictures.getChecksumsForGamma(blurImage) : gammaValue);
            double enhancedParam = ProcessPictures.getEnhancedParam(gammaImage);
            gammaImage = ProcessPictures.enhancedImage(gammaImage, enhancedParam);
            Mat histogrammImage = ProcessPictures.equalizeHistogram(gammaImage, 2.0);
            Mat sharpedImage = ProcessPictures.sharpImage(histogrammImage);
            // SierraDithering converts and releases the Mat it receives.
            Bitmap bitmap = SierraDithering(sharpedImage);
            matsrc.release();
            blurImage.release();
            sharpedImage.release();
            return bitmap;
        } catch (Exception e) {
            return paramBitmap;
        }
    }

    /**
     * Picks a gamma from the mean gray level with the same table as getBinaryBitmap, applies it
     * and dithers; a mean of 215 gives 0.6. Any exception returns the input bitmap.
     */
    public Bitmap getFlyodBitmap(Bitmap paramBitmap) {
        if (!isInitDebug) {
            return paramBitmap;
        }
        try {
            Mat matsrc = new Mat(paramBitmap.getHeight(), paramBitmap.getWidth(), CvType.CV_8UC3);
            Utils.bitmapToMat(paramBitmap, matsrc);
            Mat gImage = new Mat();
            Imgproc.cvtColor(matsrc, gImage, Imgproc.COLOR_BGRA2GRAY);
            Scalar avg = Core.mean(gImage);
            double avgvalue = avg.val[0];
            float gammaValue = 1f;
            if (avgvalue >= 180) {
                if (avgvalue < 190) {
                    gammaValue = 0.9f;
                } else if (avgvalue < 200) {
                    gammaValue = 0.8f;
                } else if (avgvalue < 210) {
                    gammaValue = 0.7f;
                } else if (avgvalue < 220) {
                    gammaValue = 0.6f;
                } else if (avgvalue < 230) {
                    gammaValue = 0.5f;
                } else if (avgvalue < 240) {
                    gammaValue = 0.4f;
                } else if (avgvalue < 250) {
                    gammaValue = 1f;
                } else {
                    gammaValue = 0.2f;
                }
            } else {
                if (avgvalue < 120) {
                    gammaValue = 1.8f;
                } else if (avgvalue < 130) {
                    gammaValue = 1.7f;
                } else if (avgvalue < 140) {
                    gammaValue = 1.5f;
                } else if (avgvalue < 150) {
                    gammaValue = 1.4f;
                } else if (avgvalue < 160) {
                    gammaValue = 1.3f;
                } else if (avgvalue < 170) {
                    gammaValue = 1.2f;
                } else {
                    gammaValue = 1f;
                }
            }
            Mat gammaImage = gamma(gImage, gammaValue);
            Bitmap bitmap = SierraDithering(gammaImage);
            matsrc.release();
            gImage.release();
            gammaImage.release();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return paramBitmap;
        }
    }

    /**
     * Normalizes to 0-1, raises to 1/f and scales back in the original type. f 0.5 squares the
     * values, so 128 becomes about 64; f 2 takes the square root, so 64 becomes about 128. f 1
     * returns the same Mat.
     */
    public Mat gamma(Mat gImage, float f) {
        if (!isInitDebug || f == 1) {
            return gImage;
        }
        int type = gImage.type();
        Mat trueGAgree = new Mat();
        gImage.convertTo(trueGAgree, CvType.CV_64F, 1 / 255.0, 0);
        Core.pow(trueGAgree, 1 / f, trueGAgree);
        Mat result = new Mat();
        trueGAgree.convertTo(result, type, 255, 0);
        trueGAgree.release();
        return result;
    }

    /**
     * Sierra 误差扩散算法
     */
    public Bitmap SierraDithering(Mat paramMat) {
        int i = paramMat.cols();
        int j = paramMat.rows();
        if (!isInitDebug) {
            Bitmap bitmap = Bitmap.createBitmap(i, j, Bitmap.Config.RGB_565);
            Utils.matToBitmap(paramMat, bitmap);
            return bitmap;
        }

        // Converted in place to 32-bit ints and later released, so the caller's Mat is consumed.
        // It must hold one channel to fill the cols*rows array.
        paramMat.convertTo(paramMat, CvType.CV_32S);
        Log.i(TAG, "SierraDithering paramMat channels " + paramMat.channels() + "type:" + paramMat.type());
        Log.i(TAG, "j=" + j + ", i=" + i);

        int[] inPixels = new int[j * i];
        paramMat.get(0, 0, inPixels);
        paramMat.release();
        // outPixels is the same array. Finished pixels hold colour ints, and error is added only
        // to pixels later in scan order, so no finished pixel is touched again.
        int[] outPixels = inPixels;
        int index = 0;

        for (int row = 0; row < j; row++) {
            for (int col = 0; col < i; col++) {
                index = row * i + col;
                int err = inPixels[index];
                // 阈值127, 大于取白色, 否则取黑色
                if (err > 127) {
                    err -= 255;
                    outPixels[index] = Color.WHITE;
                } else {
                    outPixels[index] = Color.BLACK;
                }
                // The edge branches drop taps outside the image, and the bottom-right pixel passes
                // nothing on.
                if (col > 1) {
                    if (col < i - 2) {
                        if (row < j - 2) {
                            outPixels[index + 1] += err * 5 / 32;
                            outPixels[index + 2] += err * 3 / 32;
                            outPixels[(row + 1) * i + col] += err * 5 / 32;
                            outPixels[(row + 1) * i + col + 1] += err * 4 / 32;
                            outPixels[(row + 1) * i + col + 2] += err * 2 / 32;
                            outPixels[(row + 1) * i + col - 1] += err * 4 / 32;
                            outPixels[(row + 1) * i + col - 2] += err * 2 / 32;
                            outPixels[(row + 2) * i + col] += err * 3 / 32;
                            outPixels[(row + 2) * i + col + 1] += err * 2 / 32;
                            outPixels[(row + 2) * i + col - 1] += err * 2 / 32;
                        } else if (row < j - 1) {
                            outPixels[index + 1] += err * 5 / 32;
                            outPixels[index + 2] += err * 3 / 32;
                            outPixels[(row + 1) * i + col] += err * 5 / 32;
                            outPixels[(row + 1) * i + col + 1] += err * 4 / 32;
                            outPixels[(row + 1) * i + col + 2] += err * 2 / 32;
                            outPixels[(row + 1) * i + col - 1] += err * 4 / 32;
                            outPixels[(row + 1) * i + col - 2] += err * 2 / 32;
                        } else {
                            outPixels[index + 1] += err * 5 / 32;
                            outPixels[index + 2] += err * 3 / 32;
                        }
                    } else if (col < i - 1) {
                        if (row < j - 2) {
                            outPixels[index + 1] += err * 5 / 32;
                            outPixels[(row + 1) * i + col] += err * 5 / 32;
                            outPixels[(row + 1) * i + col + 1] += err * 4 / 32;
                            outPixels[(row + 1) * i + col - 1] += err * 4 / 32;
                            outPixels[(row + 1) * i + col - 2] += err * 2 / 32;
                            outPixels[(row + 2) * i + col] += err * 3 / 32;
                            outPixels[(row + 2) * i + col + 1] += err * 2 / 32;
                            outPixels[(row + 2) * i + col - 1] += err * 2 / 32;
                        } else if (row < j - 1) {
                            outPixels[index + 1] += err * 5 / 32;
                            outPixels[(row + 1) * i + col] += err * 5 / 32;
                            outPixels[(row + 1) * i + col + 1] += err * 4 / 32;
                            outPixels[(row + 1) * i + col - 1] += err * 4 / 32;
                            outPixels[(row + 1) * i + col - 2] += err * 2 / 32;
                        } else {
                            outPixels[index + 1] += err * 5 / 32;
                        }
                    } else {
                        if (row < j - 2) {
                            outPixels[(row + 1) * i + col] += err * 5 / 32;
                            outPixels[(row + 1) * i + col - 1] += err * 4 / 32;
                            outPixels[(row + 1) * i + col - 2] += err * 2 / 32;
                            outPixels[(row + 2) * i + col] += err * 3 / 32;
                            outPixels[(row + 2) * i + col - 1] += err * 2 / 32;
                        } else if (row < j - 1) {
                            outPixels[(row + 1) * i + col] += err * 5 / 32;
                            outPixels[(row + 1) * i + col - 1] += err * 4 / 32;
                            outPixels[(row + 1) * i + col - 2] += err * 2 / 32;
                        }
                    }
                } else if (col > 0) {
                    if (row < j - 2) {
                        outPixels[index + 1] += err * 5 / 32;
                        outPixels[index + 2] += err * 3 / 32;
                        outPixels[(row + 1) * i + col] += err * 5 / 32;
                        outPixels[(row + 1) * i + col + 1] += err * 4 / 32;
                        outPixels[(row + 1) * i + col + 2] += err * 2 / 32;
                        outPixels[(row + 1) * i + col - 1] += err * 4 / 32;
                        outPixels[(row + 2) * i + col] += err * 3 / 32;
                        outPixels[(row + 2) * i + col + 1] += err * 2 / 32;
                        outPixels[(row + 2) * i + col - 1] += err * 2 / 32;
                    } else if (row < j - 1) {
                        outPixels[index + 1] += err * 5 / 32;
                        outPixels[index + 2] += err * 3 / 32;
                        outPixels[(row + 1) * i + col] += err * 5 / 32;
                        outPixels[(row + 1) * i + col + 1] += err * 4 / 32;
                        outPixels[(row + 1) * i + col + 2] += err * 2 / 32;
                        outPixels[(row + 1) * i + col - 1] += err * 4 / 32;
                    } else {
                        outPixels[index + 1] += err * 5 / 32;
                        outPixels[index + 2] += err * 3 / 32;
                    }
                } else {
                    if (row < j - 2) {
                        outPixels[index + 1] += err * 5 / 32;
                        outPixels[index + 2] += err * 3 / 32;
                        outPixels[(row + 1) * i + col] += err * 5 / 32;
                        outPixels[(row + 1) * i + col + 1] += err * 4 / 32;
                        outPixels[(row + 1) * i + col + 2] += err * 2 / 32;
                        outPixels[(row + 2) * i + col] += err * 3 / 32;
                        outPixels[(row + 2) * i + col + 1] += err * 2 / 32;
                    } else if (row < j - 1) {
                        outPixels[index + 1] += err * 5 / 32;
                        outPixels[index + 2] += err * 3 / 32;
                        outPixels[(row + 1) * i + col] += err * 5 / 32;
                        outPixels[(row + 1) * i + col + 1] += err * 4 / 32;
                        outPixels[(row + 1) * i + col + 2] += err * 2 / 32;
                    } else {
                        outPixels[index + 1] += err * 5 / 32;
                        outPixels[index + 2] += err * 3 / 32;
                    }
                }
            }
        }


        // The colour ints go straight into an ARGB_8888 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(i, j, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(outPixels, 0, i, 0, 0, i, j);
        return bitmap;
    }

    /**
     * 自适应二值化算法(带预处理)
     */
    public Bitmap adaptiveThresholdNew(Bitmap paramBitmap, float gammaValue) {
        // Text-mode binarization that runs the ProcessPictures steps before the background
        // flattening; gammaValue -1 picks the gamma from the image. A null or recycled input, or
        // any exception, returns the input.
        if (!(isInitDebug && (paramBitmap != null) && (!paramBitmap.isRecycled()))) {
            System.out.println("fail to deal with bitmap.");
            return paramBitmap;
        }
        try {
            int width = paramBitmap.getWidth();
            int height = paramBitmap.getHeight();
            Mat gray = new Mat(width, height, CvType.CV_8UC3);
            Utils.bitmapToMat(paramBitmap, gray);
            Imgproc.cvtColor(gray, gray, Imgproc.COLOR_BGRA2GRAY);
            Mat blurImage = ProcessPictures.blurWithGuas(gray);
            if (gammaValue == -1) {
                gammaValue = ProcessPictures.getChecksumsForGamma(blurImage);
            }
            Log.i(TAG, "adaptiveThresholdNew: gammaValue=" + gammaValue);
            Mat gammaImage = ProcessPictures.gammaTransformation(blurImage, gammaValue);
            double enhancedParam = ProcessPictures.getEnhancedParam(gammaImage);
            gammaImage = ProcessPictures.enhancedImage(gammaImage, enhancedParam);
            Mat equalized = ProcessPictures.equalizeHistogram(gammaImage, 2.0);
            Mat sharpened = ProcessPictures.sharpImage(equalized);
            Log.i(TAG, "adaptiveThresholdNew: 进行了预处理");
            // Converted back to four channels because reduceBackGroundAlgorithm starts with an
            // RGBA-to-gray step. The result is then converted to gray again for the threshold.
            Imgproc.cvtColor(sharpened, sharpened, Imgproc.COLOR_GRAY2BGRA);
            Mat flattened = reduceBackGroundAlgorithm(sharpened);
            Imgproc.cvtColor(flattened, flattened, Imgproc.COLOR_BGRA2GRAY);
            Mat binary = new Mat();
            // Fixed offset 9: with a local mean of 200 the cut is 191.
            Imgproc.adaptiveThreshold(flattened, binary, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, 45, 9);
            Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(1, 1));
            Imgproc.erode(binary, binary, kernel);
            Bitmap bitmap = null;
            if (binary.channels() == 3) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            } else {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            Utils.matToBitmap(binary, bitmap);
            blurImage.release();
            flattened.release();
            sharpened.release();
            binary.release();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paramBitmap;
    }

    /**
     * Drops alpha, flattens the background, converts to gray and applies the 45-pixel adaptive
     * threshold with offset 9. A null or recycled input, or any exception, returns the input.
     */
    public Bitmap adaptiveThreshold(Bitmap paramBitmap) {
        if (!(isInitDebug && (paramBitmap != null) && (!paramBitmap.isRecycled()))) {
            System.out.println("fail to deal with bitmap.");
            return paramBitmap;
        }
        try {
            int width = paramBitmap.getWidth();
            int height = paramBitmap.getHeight();
            Mat rgbaMat = new Mat(width, height, CvType.CV_8UC3);
            Utils.bitmapToMat(paramBitmap, rgbaMat);
            Imgproc.cvtColor(rgbaMat, rgbaMat, Imgproc.COLOR_BGRA2BGR);
            Mat flattened = reduceBackGroundAlgorithm(rgbaMat);
            Mat grayMat = new Mat();
            Imgproc.cvtColor(flattened, grayMat, Imgproc.COLOR_BGR2GRAY);
            Mat binary = new Mat();
            Imgproc.adaptiveThreshold(grayMat, binary, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, 45, 9);
            Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(1, 1));
            Imgproc.erode(binary, binary, kernel);
            Bitmap bitmap = null;
            if (binary.channels() == 3) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            } else {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            Utils.matToBitmap(binary, bitmap);
            rgbaMat.release();
            flattened.release();
            grayMat.release();
            binary.release();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paramBitmap;
    }

    /**
     * threshold(Mat) releases the Mat built here.
     */
    public Bitmap threshold(Bitmap paramBitmap) {
        if (!isInitDebug) {
            return paramBitmap;
        }
        Mat mat = bitmapToMat(paramBitmap);
        return threshold(mat);
    }

    /**
     * 标签文字模式的黑白处理
     *
     * @param paramBitmap
     * @param fixedThreshValue 二值分割阈值, 默认127
     * @param gammaValue       为-1时自动计算
     * @return
     */
    private Bitmap fixedThreshBinary(Bitmap paramBitmap, int fixedThreshValue, float gammaValue) {
        Mat srcMat = new Mat(paramBitmap.getHeight(), paramBitmap.getWidth(), CvType.CV_8UC3);
        Utils.bitmapToMat(paramBitmap, srcMat);
        Mat grayMat = new Mat();
        Imgproc.cvtColor(srcMat, grayMat, Imgproc.COLOR_BGRA2GRAY);
        Mat findEdgeImage = ProcessPictures.blurWithGuas(grayMat);
        if (gammaValue == -1) {
            gammaValue = ProcessPictures.getChecksumsForGamma(findEdgeImage);
        }
        Log.i(TAG, "fixedThreshBinary: f:" + gammaValue);
        Mat gammaImage = ProcessPictures.gammaTransformation(findEdgeImage, gammaValue);
        Mat equalizeImage = ProcessPictures.equalizeHistogram(
                ProcessPictures.enhancedImage(gammaImage, ProcessPictures.getEnhancedParam(gammaImage)), 2.0);
        Mat destImage = new Mat();
        // Pixels above fixedThreshValue turn white: with 127, a value of 128 is white and 127 is
        // black.
        Imgproc.threshold(equalizeImage, destImage, fixedThreshValue, 255, Imgproc.THRESH_BINARY);
        Bitmap bitmap_black = null;
        // srcMat has four channels after bitmapToMat, so the ARGB_8888 branch is the one taken.
        if (srcMat.channels() == 3) {
            bitmap_black = Bitmap.createBitmap(srcMat.cols(), srcMat.rows(), Bitmap.Config.RGB_565);
        } else {
            bitmap_black = Bitmap.createBitmap(srcMat.cols(), srcMat.rows(), Bitmap.Config.ARGB_8888);
        }

        Utils.matToBitmap(destImage, bitmap_black);
        Log.i(TAG, "fixedThreshBinary: 111");
        srcMat.release();
        findEdgeImage.release();
        equalizeImage.release();
        destImage.release();
        // The input bitmap is recycled, so callers must use only the returned one.
        paramBitmap.recycle();
        return bitmap_black;
    }

    /**
     * 固定阈值二值化
     *
     * @param paramBitmap
     * @param fixedThreshValue 二值分割阈值
     * @return
     */
    private Bitmap fixedThreshBinary1(Bitmap paramBitmap, int fixedThreshValue) {
        if (!isInitDebug) {
            // Returns null rather than the input when disabled. On success the input is recycled.
            return null;
        }
        Log.i(TAG, "fixedThreshBinary: 11111111111");
        Mat rgb = bitmapToMat(paramBitmap);
        Mat gray = new Mat();
        Imgproc.cvtColor(rgb, gray, Imgproc.COLOR_BGR2GRAY);
        Mat rst = new Mat();
        Imgproc.threshold(gray, rst, fixedThreshValue, 255, Imgproc.THRESH_BINARY);
        Bitmap bitmap = null;
        if (rst.channels() == 3) {
            bitmap = Bitmap.createBitmap(rst.cols(), rst.rows(), Bitmap.Config.RGB_565);
        } else {
            bitmap = Bitmap.createBitmap(rst.cols(), rst.rows(), Bitmap.Config.ARGB_8888);
        }
        Utils.matToBitmap(rst, bitmap);
        Log.i(TAG, "fixedThreshBinary: 111");
        gray.release();
        rst.release();
        paramBitmap.recycle();
        return bitmap;
    }

    /**
     * Cuts at mean minus standard deviation plus 15 when that difference is positive, else at the
     * mean, never above 240. Mean 180 with deviation 40 gives 155, and mean 60 with deviation 80
     * gives 60. A cut of 0 returns the colours unchanged, and the Mat passed in is released.
     */
    public Bitmap threshold(Mat mat) {
        Log.i(TAG, "threshold Mat");
        if (!isInitDebug) {
            return null;
        }
        Mat gray = new Mat();
        Imgproc.cvtColor(mat, gray, Imgproc.COLOR_BGR2GRAY);
        MatOfDouble mean = new MatOfDouble();
        MatOfDouble stddev = new MatOfDouble();
        Core.meanStdDev(gray, mean, stddev);
        double lowerLevel = mean.get(0, 0)[0];
        double deviation = stddev.get(0, 0)[0];
        double level = lowerLevel;
        lowerLevel -= deviation;
        Log.i(TAG, "level:" + level + ";lowerLevel:" + lowerLevel);
        if (lowerLevel > 0) {
            level = 15f + lowerLevel;
        }
        Log.i(TAG, "level:" + level + ";lowerLevel:" + lowerLevel);
        double thresh = Math.min(level, 240);
        Bitmap bitmap = null;
        if (thresh == 0) {
            if (mat.channels() == 3) {
                bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.RGB_565);
            } else {
                bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
            }
            Utils.matToBitmap(mat, bitmap);
        } else {
            Mat rst = new Mat();
            Imgproc.threshold(gray, rst, thresh, 255, Imgproc.THRESH_BINARY);
            if (rst.channels() == 3) {
                bitmap = Bitmap.createBitmap(rst.cols(), rst.rows(), Bitmap.Config.RGB_565);
            } else {
                bitmap = Bitmap.createBitmap(rst.cols(), rst.rows(), Bitmap.Config.ARGB_8888);
            }
            Utils.matToBitmap(rst, bitmap);
            rst.release();
        }

        mean.release();
        stddev.release();
        gray.release();
        mat.release();
        return bitmap;
    }

    /**
     * Returns the bitmap as three channels in red, green, blue order, with alpha dropped. Colour
     * values stay premultiplied by alpha.
     */
    public Mat bitmapToMat(Bitmap paramBitmap) {
        if (!isInitDebug) {
            return new Mat();
        }

        Mat mat = new Mat();
        Utils.bitmapToMat(paramBitmap, mat, false);
        Log.i(TAG, "bitmapToMat: channels:" + mat.channels() + " , type:" + mat.type() + ", bitmap:" + paramBitmap.getConfig());
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGRA2BGR);
        Log.i(TAG, "bitmapToMat: channels:" + mat.channels() + " , type:" + mat.type());
        return mat;
    }

    /**
     * Weighted sum of the channels truncated to int: (100, 150, 50) gives 123.
     */
    private int RGB2Gray(int r, int g, int b) {
        return (int) ((0.299 * r) + (0.587 * g) + (0.114 * b));
    }

    /**
     * Nothing is released when Weex destroys the module.
     */
    @Override
    public void destroy() {

    }

    /**
     * Rounds a gray value up to the top of its band: 100 gives 112, 180 gives 182 and 250 gives
     * 255. The bands above 176 end at 182, 198, 214, 230 and 246 rather than at multiples of 16.
     */
    public int grayValueFor16(int gray) {
        if (gray <= 16) {
            return 16;
        } else if (gray > 16 && gray <= 32) {
            return 32;
        } else if (gray > 32 && gray <= 48) {
            return 48;
        } else if (gray > 48 && gray <= 64) {
            return 64;
        } else if (gray > 64 && gray <= 80) {
            return 80;
        } else if (gray > 80 && gray <= 96) {
            return 96;
        } else if (gray > 96 && gray <= 112) {
            return 112;
        } else if (gray > 112 && gray <= 128) {
            return 128;
        } else if (gray > 128 && gray <= 144) {
            return 144;
        } else if (gray > 144 && gray <= 160) {
            return 160;
        } else if (gray > 160 && gray <= 176) {
            return 176;
        } else if (gray > 176 && gray <= 182) {
            return 182;
        } else if (gray > 182 && gray <= 198) {
            return 198;
        } else if (gray > 198 && gray <= 214) {
            return 214;
        } else if (gray > 214 && gray <= 230) {
            return 230;
        } else if (gray > 230 && gray <= 246) {
            return 246;
        } else if (gray > 246) {
            return 255;
        }
        return 0;
    }
}
