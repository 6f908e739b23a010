/*
 * Runs OpencvUtilsWXModule's image and printer jobs through TestHost and checks the last answer of
 * each. Every job is called by reflection on a method that takes an options object and a JS
 * callback. Test images are drawn on the fly: drawing() gives a mixed picture with colour and
 * gray, and pattern() a black-and-white column pattern whose packed rows row() and grayRow()
 * predict. The hex tests either compare the whole printer byte stream, built from those rows,
 * crc() and le16(), or unpack it with lzoFrames() and inflate().
 */
package com.xyz.yintibao;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;
import com.xxx.xyz.TestHost;
import com.xxx.xyz.TestHost.Answers;
import com.xyz.yintibao.library.ProcessPictures;
import com.xyz.yintibao.library.V5g;
import com.xyz.yintibao.tools.ConvertUtils;

import org.anarres.lzo.LzoDecompressor1x;
import org.anarres.lzo.lzo_uintp;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.Inflater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** OpencvUtilsWXModule's jobs, called as the host registers it, on images the tests draw. */
@RunWith(RobolectricTestRunner.class)
public class OpencvUtilsWXModuleTest {
    private TestHost host;
    private OpencvUtilsWXModule module;

    /**
     * OpenCV has to be initialised, answering code 0, before any image job runs.
     */
    @Before
    public void start() throws Exception {
        host = new TestHost();
        module = host.module("OpencvUtilsWXModule");
        Answers answers = new Answers();
        module.initOpenCV(answers);
        assertEquals(0, answers.last().getIntValue("code"));
    }

    private JSONObject call(String method, String options) throws Exception {
        Answers answers = new Answers();
        // Looks the job up by name with the (JSONObject, JSCallback) signature; fastjson parses
        // the option text leniently, so single quotes and unquoted names work.
        OpencvUtilsWXModule.class.getMethod(method, JSONObject.class, JSCallback.class).invoke(module, JSONObject.parseObject(options), answers);
        return answers.last();
    }

    private String save(Bitmap bitmap, String name, Bitmap.CompressFormat format) throws Exception {
        // Written to the external cache folder at full quality; in drawing(), the name's extension
        // picks PNG or JPEG.
        File file = new File(host.activity.getExternalCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 100, out);
        }
        return file.getPath();
    }

    /** 400×300, white: a black square, a red block, black, red and blue text-like strokes, and a gray ramp. */
    private String drawing(String name) throws Exception {
        // The black square spans 20–120 both ways and the red block 170–260 by 20–110. Four-pixel
        // strokes run from 170 to 210 at x 40, 60 and 80 in black, 160, 180 and 200 in red, and
        // 280, 300 and 320 in blue. The ramp, 240–290 high, rises from level 0 at x 20 to 254 at x
        // 379.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        canvas.drawRect(20, 20, 120, 120, paint);
        paint.setColor(Color.RED);
        canvas.drawRect(170, 20, 260, 110, paint);
        paint.setStrokeWidth(4);
        for (int x = 0; x < 3; x++) {
            paint.setColor(Color.BLACK);
            canvas.drawLine(40 + 20 * x, 170, 40 + 20 * x, 210, paint);
            paint.setColor(Color.RED);
            canvas.drawLine(160 + 20 * x, 170, 160 + 20 * x, 210, paint);
            paint.setColor(Color.BLUE);
            canvas.drawLine(280 + 20 * x, 170, 280 + 20 * x, 210, paint);
        }
        for (int x = 20; x < 380; x++) {
            paint.setColor(Color.rgb((x - 20) * 255 / 360, (x - 20) * 255 / 360, (x - 20) * 255 / 360));
            canvas.drawRect(x, 240, x + 1, 290, paint);
        }
        return save(bitmap, name, name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG);
    }

    /** width×height, white, with columns 0–7, 16 and the last one black in every row. */
    private String pattern(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (black(x, width)) {
                    bitmap.setPixel(x, y, Color.BLACK);
                }
            }
        }
        return save(bitmap, name, Bitmap.CompressFormat.PNG);
    }

    /**
     * For width 384 this marks 10 black columns in each row: 0 to 7, 16 and 383.
     */
    private static boolean black(int x, int width) {
        return x < 8 || x == 16 || x == width - 1;
    }

    /** A pattern row packed a bit a pixel, 1 for black, the first pixel of a byte in its top or its low bit. */
    private static String row(int width, boolean firstPixelHigh) {
        StringBuilder row = new StringBuilder();
        // Rounds up to whole bytes, so 384 and 380 pixels both give 48 bytes. For 384 read top bit
        // first, the row starts FF 00 80 and ends 01; read low bit first, it starts FF 00 01 and
        // ends 80.
        for (int i = 0; i < (width + 7) / 8; i++) {
            int value = 0;
            for (int b = 0; b < 8; b++) {
                if (8 * i + b < width && black(8 * i + b, width)) {
                    value |= firstPixelHigh ? 0x80 >> b : 1 << b;
                }
            }
            row.append(String.format("%02X", value));
        }
        return row.toString();
    }

    /** A pattern row as gray: one inverted 4-bit digit a pixel (F black), or the 8-bit level. */
    private static String grayRow(int width, boolean fourBits) {
        StringBuilder row = new StringBuilder();
        for (int x = 0; x < width; x++) {
            // Four-bit rows give one hex digit per pixel, 192 bytes for 384 pixels; eight-bit rows
            // give two digits, 384 bytes, with black as 00.
            row.append(fourBits ? (black(x, width) ? "F" : "0") : (black(x, width) ? "00" : "FF"));
        }
        return row.toString();
    }

    /**
     * The check byte of a hex payload, as two uppercase digits, from ConvertUtils' CRC-8.
     */
    private static String crc(String hex) {
        byte[] data = ConvertUtils.hexString2Bytes(hex);
        return ConvertUtils.BinaryToHexString(new byte[]{ConvertUtils.calcCrc8(data, 0, data.length)});
    }

    private static String le16(int value) {
        // Low byte first: 30 gives 1E00 and 384 gives 8001.
        return String.format("%02X%02X", value & 0xFF, value >> 8);
    }

    private String hex(String options) throws Exception {
        // The fixed options put the image at scale 1 at the origin, unrotated. The hex is
        // uppercased so it can be compared with the built strings, and the options text labels a
        // failing code check.
        JSONObject answer = call("hex", "{scale:1, left:0, top:0, rotate:0, print_mode:'original', " + options + "}");
        assertEquals(options, 0, answer.getIntValue("code"));
        return answer.getString("hex").toUpperCase();
    }

    private static byte[] inflate(String hex) throws Exception {
        Inflater inflater = new Inflater();
        inflater.setInput(ConvertUtils.hexString2Bytes(hex));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Inflates until the stream signals its end, collecting every chunk.
        while (!inflater.finished()) {
            out.write(buffer, 0, inflater.inflate(buffer));
        }
        return out.toByteArray();
    }

    /**
     * Reads frames of prefix, payload length (2 bytes, low first), payload, check byte, FF; each
     * payload holds its raw and compressed lengths (2 bytes, low first) and the LZO1X data. Returns
     * the decompressed payloads as hex, joined.
     */
    private static String lzoFrames(String hex, String prefix, int frames) {
        StringBuilder rows = new StringBuilder();
        int at = 0;
        for (int frame = 0; frame < frames; frame++) {
            assertEquals(prefix, hex.substring(at, at + prefix.length()));
            at += prefix.length();
            // Swaps the two hex bytes to read the low-first length; for example, 3000 is read as
            // 48.
            int length = Integer.parseInt(hex.substring(at + 2, at + 4) + hex.substring(at, at + 2), 16);
            String payload = hex.substring(at + 4, at + 4 + 2 * length);
            at += 4 + 2 * length;
            // After the payload come its CRC-8 and FF; the payload itself starts with its raw and
            // compressed lengths, four bytes, before the LZO data.
            assertEquals(crc(payload) + "FF", hex.substring(at, at + 4));
            at += 4;
            int raw = Integer.parseInt(payload.substring(2, 4) + payload.substring(0, 2), 16);
            int compressed = Integer.parseInt(payload.substring(6, 8) + payload.substring(4, 6), 16);
            // The compressed length must account for every byte after those four.
            assertEquals(2 * compressed, payload.length() - 8);
            byte[] out = new byte[raw];
            lzo_uintp outLength = new lzo_uintp(raw);
            new LzoDecompressor1x().decompress(ConvertUtils.hexString2Bytes(payload.substring(8)), 0, compressed, out, 0, outLength);
            assertEquals(raw, outLength.value);
            rows.append(ConvertUtils.BinaryToHexString(out));
            // A #@ between frames is skipped, so streams with and without split marks read the
            // same; the final check demands that nothing is left over.
            if (hex.startsWith("#@", at)) {
                at += 2;
            }
        }
        assertEquals(hex.length(), at);
        return rows.toString();
    }

    private static Mat gray(String path) {
        return Imgcodecs.imread(path, Imgcodecs.IMREAD_GRAYSCALE);
    }

    private static int[] size(String path) {
        Mat mat = gray(path);
        return new int[]{mat.cols(), mat.rows()};
    }

    /** The share of pixels that are neither near black nor near white. */
    private static double midTones(String path) {
        // Levels 48 to 207 count as mid tones, and the result is their fraction of all pixels.
        Mat mat = gray(path);
        Mat middle = new Mat();
        Core.inRange(mat, new org.opencv.core.Scalar(48), new org.opencv.core.Scalar(207), middle);
        return Core.countNonZero(middle) / (double) mat.total();
    }

    private static boolean onlyBlackAndWhite(String path) {
        Mat mat = gray(path);
        Mat extremes = new Mat();
        // True only when every pixel is exactly 0 or 255.
        Core.inRange(mat, new org.opencv.core.Scalar(1), new org.opencv.core.Scalar(254), extremes);
        return Core.countNonZero(extremes) == 0;
    }

    private static int at(String path, int x, int y) {
        // Mat.get takes row, then column, so y comes first.
        return (int) gray(path).get(y, x)[0];
    }

    @Test
    public void indexBinarizesEachPrintModeAfterRotatingAndResizing() throws Exception {
        String image = drawing("in.png");
        // Each print mode, rotated 90° and resized to 200×100, must come back at that size with
        // under 5% mid tones.
        for (String options : Arrays.asList("print_mode:'image'", "print_mode:'text'", "print_mode:'text', textModelPrehandle:true", "print_mode:'original'", "print_mode:'label_text'")) {
            JSONObject answer = call("index", "{image_path:'" + image + "', deg:90, width:200, height:100, " + options + "}");
            assertEquals(0, answer.getIntValue("code"));
            assertArrayEquals(options, new int[]{200, 100}, size(answer.getString("image")));
            assertTrue(options + " " + midTones(answer.getString("image")), midTones(answer.getString("image")) < 0.05);
        }
        // Without width and height only the rotation applies, so 400×300 turns into 300×400.
        assertArrayEquals(new int[]{300, 400}, size(call("index", "{image_path:'" + image + "', deg:-90, print_mode:'original'}").getString("image")));
    }

    @Test
    public void grayFilterKeepsTheGrayLevels() throws Exception {
        // The input is a JPEG, so levels are compared within 8: the black square stays near 0, the
        // white background near 255, and the red block lands between them.
        String gray = call("grayFilter", "{image_path:'" + drawing("in.jpg") + "'}").getString("image");
        assertArrayEquals(new int[]{400, 300}, size(gray));
        assertEquals(0, at(gray, 70, 70), 8);
        assertEquals(255, at(gray, 300, 100), 8);
        int red = at(gray, 215, 65);
        assertTrue("red block " + red, red > 20 && red < 235);
        // Read back in colour, the pixel's blue and red channels match within 2, so the file holds
        // gray even when it is stored with three channels.
        Mat colour = Imgcodecs.imread(gray);
        double[] pixel = colour.get(65, 215);
        assertEquals(pixel[0], pixel[2], 2);
    }

    @Test
    public void v8sIndexAndV8sPrintImageDitherToPurePng() throws Exception {
        String image = drawing("in.jpg");
        // v8sIndex rotates, resizes to 150×200 and writes a PNG of pure black and white.
        String dithered = call("v8sIndex", "{image_path:'" + image + "', deg:90, width:150, height:200}").getString("image");
        assertTrue(dithered.endsWith(".png"));
        assertArrayEquals(new int[]{150, 200}, size(dithered));
        assertTrue(onlyBlackAndWhite(dithered));

        // scale below 1: 192×144 placed at (10, 20) on a white canvas 384 wide
        String placed = call("v8sPrintImage", "{image_path:'" + image + "', scale:0.5, left:10, top:20, rotate:0, modified_px:384}").getString("image");
        // 164 is the 144 image rows plus the 20 above them.
        assertArrayEquals(new int[]{384, 164}, size(placed));
        assertTrue(onlyBlackAndWhite(placed));
        Mat mat = gray(placed);
        // Every pixel right of x 202 (10 + 192) is nonzero over all 164 rows, so that 182-column
        // strip is white.
        assertEquals(0, Core.countNonZero(mat.submat(0, 164, 202, 384)) - 164 * 182);
        // (30, 50) falls inside the black square, which is scaled by 0.48 and offset to about
        // 19–67 across and 29–77 down.
        assertEquals(0, at(placed, 30, 50));
        // At scale 1 the 400×300 image is fitted to 384 wide and 288 high, with no top margin.
        assertArrayEquals(new int[]{384, 288}, size(call("v8sPrintImage", "{image_path:'" + image + "', scale:1, left:0, top:0, rotate:0, modified_px:384}").getString("image")));
    }

    @Test
    public void mergeStacksTheImagesInOrder() throws Exception {
        String first = drawing("a.png");
        String second = pattern("b.png", 400, 50);
        String two = call("merge", "{image_path:'" + first + "," + second + "'}").getString("save_path");
        // The result has 300 + 50 rows; at y 320, row 20 of the pattern, column 3 is black and
        // column 100 white.
        assertArrayEquals(new int[]{400, 350}, size(two));
        assertEquals(0, at(two, 3, 320));
        assertEquals(255, at(two, 100, 320), 8);
        // Three paths give 300 + 50 + 300 rows.
        assertArrayEquals(new int[]{400, 650}, size(call("merge", "{image_path:'" + first + "," + second + "," + first + "'}").getString("save_path")));
    }

    @Test
    public void ditherResizesToTheGivenSize() throws Exception {
        // Dithered to 200×250 with under 8% mid tones, a looser limit than the binarizing jobs
        // get.
        String dithered = call("dither", "{image_path:'" + drawing("in.png") + "', width:200, height:250}").getString("image");
        assertArrayEquals(new int[]{200, 250}, size(dithered));
        assertTrue(midTones(dithered) < 0.08);
    }

    @Test
    public void enhancePictureFitsTheScreenWidthAndBinarizes() throws Exception {
        // The output width is the screen width, and the height keeps the 4:3 ratio: 300 × screen /
        // 400.
        int screen = host.activity.getResources().getDisplayMetrics().widthPixels;
        for (String adaptive : Arrays.asList("true", "false")) {
            String enhanced = call("enhancePicture", "{image_path:'" + drawing("in.jpg") + "', is_adapter:" + adaptive + "}").getString("image");
            assertArrayEquals(new int[]{screen, 300 * screen / 400}, size(enhanced));
            assertTrue(midTones(enhanced) < 0.05);
        }
    }

    @Test
    public void enhanceTextRemovesRedOrBlueStrokes() throws Exception {
        String image = drawing("in.png");
        // Stroke points are scaled like the image, which is resized to the screen width.
        double scale = host.activity.getResources().getDisplayMetrics().widthPixels / 400.0;
        for (String method : Arrays.asList("enhanceText", "enhanceTextV2")) {
            for (String cut : Arrays.asList("", "cut_red:true", "cut_blue:true", "cut_red:true, cut_blue:true")) {
                String enhanced = call(method, "{image_path:'" + image + "', " + cut + "}").getString("image");
                // (40, 190), (160, 190) and (280, 190) lie on the first black, red and blue
                // strokes.
                int black = at(enhanced, (int) (40 * scale), (int) (190 * scale));
                int red = at(enhanced, (int) (160 * scale), (int) (190 * scale));
                int blue = at(enhanced, (int) (280 * scale), (int) (190 * scale));
                assertEquals(method + cut, 0, black);
                // A cut colour turns white, 255, and uncut strokes stay black, 0.
                assertEquals(method + cut, cut.contains("red") ? 255 : 0, red);
                assertEquals(method + cut, cut.contains("blue") ? 255 : 0, blue);
                // The result is pure black and white, or nearly so.
                assertTrue(onlyBlackAndWhite(enhanced) || midTones(enhanced) < 0.02);
            }
        }
    }

    @Test
    public void rotateTurnsTheImageAndKeepsColourWhenAsked() throws Exception {
        String image = drawing("in.png");
        // A quarter turn gives 300×400; (230, 70) lies inside the turned square, which spans x
        // 179–279 and y 20–120.
        String turned = call("rotate", "{image_path:'" + image + "', rotate_deg:90}").getString("image");
        assertArrayEquals(new int[]{300, 400}, size(turned));
        // the black square's corner at (20, 20) turns to (279, 20)
        assertEquals(0, at(turned, 230, 70), 8);
        // need_convert_color:false keeps BGR colour. After a half turn, the red block's centre
        // (215, 65) moves to (185, 235) and is read as row 235, column 185, with red high in
        // channel 2 and green low.
        String colour = call("rotate", "{image_path:'" + image + "', rotate_deg:180, need_convert_color:false}").getString("image");
        double[] red = Imgcodecs.imread(colour).get(300 - 65, 400 - 215);
        assertTrue(Arrays.toString(red), red[2] > 200 && red[1] < 60);
    }

    @Test
    public void handleImageWithoutModelPlacesTheImageOnAWhiteBackground() throws Exception {
        // The 100×40 pattern is scaled to 200×50 and placed 30 from the left on 384 white columns,
        // with 10 rows above and 20 below: 10 + 50 + 20 = 80 rows.
        String placed = call("handleImageWithoutModel", "{image_path:'" + pattern("in.png", 100, 40) + "', bg_width:384, dst_width:200, dst_height:50, top:10, bottom:20, left:30}").getString("image");
        assertArrayEquals(new int[]{384, 80}, size(placed));
        // (35, 5) is in the top margin, and (35, 30) in the pattern's black columns 0–7, doubled
        // to 30–45. (20, 30) is in the left margin and (35, 70) in the bottom margin.
        assertEquals(255, at(placed, 35, 5), 8);
        assertEquals(0, at(placed, 35, 30), 8);
        assertEquals(255, at(placed, 20, 30), 8);
        assertEquals(255, at(placed, 35, 70), 8);
    }

    @Test
    public void handleImageScalesToTheModelsWidth() throws Exception {
        String image = drawing("in.png");
        // v5 and V5pro have their own widths, 384 and 576, while v8 and v5g take modified_px; each
        // output keeps the 4:3 ratio.
        String[][] cases = {{"model:'v5'", "384"}, {"model:'V5pro'", "576"}, {"model:'v8', modified_px:500", "500"}, {"model:'v5g', modified_px:300", "300"}};
        for (String[] model : cases) {
            int width = Integer.parseInt(model[1]);
            assertArrayEquals(model[0], new int[]{width, 300 * width / 400}, size(call("handleImage", "{image_path:'" + image + "', " + model[0] + "}").getString("image")));
        }
        // scale 0.5 centres the half-size image, with the margins added below and above
        String centred = call("handleImage", "{image_path:'" + image + "', model:'v5', scale:0.5, top:10, bottom:6, needDither:true, print_mode:'image'}").getString("image");
        // Half of 384 is 192 wide and 144 high, plus 10 + 6 margin rows. Centring leaves 96
        // columns on each side, and the test lets 2% of the first 90 columns be non-white.
        assertArrayEquals(new int[]{384, 144 + 16}, size(centred));
        assertEquals(0, Core.countNonZero(gray(centred).submat(0, 160, 0, 90)) - 160 * 90, 160 * 90 / 50);
        assertTrue(midTones(centred) < 0.08);
    }

    @Test
    public void hexPacksDotRowsForV10V8AndV7s() throws Exception {
        String image = pattern("in.png", 384, 30);
        String options = "image_path:'" + image + "', modified_px:384, model:";
        String msb = row(384, true);
        // Each row is the 48 packed bytes, top bit first, followed by 168, 56 or 112 zero bytes
        // for v10, v8 and v8pro, with 30 rows after the head. V7s sends the bare 48-byte rows.
        assertEquals("1D823000D800" + le16(30) + (msb + "00".repeat(168)).repeat(30), hex(options + "'v10'"));
        assertEquals("1D8230006800" + le16(30) + (msb + "00".repeat(56)).repeat(30), hex(options + "'v8'"));
        assertEquals("1D823000A000" + le16(30) + (msb + "00".repeat(112)).repeat(30), hex(options + "'v8pro'"));
        assertEquals("1D763000" + "3000" + le16(30) + msb.repeat(30), hex(options + "'V7s'"));
        // The answer also reports the printed size, here the pattern's own 384×30.
        JSONObject answer = call("hex", "{scale:1, left:0, top:0, rotate:0, print_mode:'image', " + options + "'v10'}");
        assertEquals(384, answer.getIntValue("dstWidth"));
        assertEquals(30, answer.getIntValue("dstHeight"));
    }

    @Test
    public void labelTextBlursInPlaceAndDarkensBrightImagesByTheirMean() {
        // A single bright dot spreads to its neighbour once blurred.
        Mat dot = Mat.zeros(5, 5, CvType.CV_8UC1);
        dot.put(2, 2, 255);
        assertTrue(ProcessPictures.blurWithGuas(dot).get(2, 1)[0] > 0);
        // A uniform image at level 235 gets the factor 1.30 exactly.
        assertEquals(1.30f, ProcessPictures.getChecksumsForGamma(new Mat(4, 4, CvType.CV_8UC1, new Scalar(235))), 0);
    }

    @Test
    public void hexFramesV5gDotRowsWithTheirCrc() throws Exception {
        // The speed frame wraps the payload 50 with its check byte and FF, and it appears both
        // before and after the rows.
        String speed = "5178BD000100" + "50" + crc("50") + "FF";
        // V5g rows are packed low bit first.
        String row = row(384, false);
        // The stream is fixed opening frames, the speed frame and thirty frames of prefix, row,
        // CRC-8 and FF. Then come the speed frame again, twice the preset frame that getV5gCRC8CMD
        // answers by default, and fixed closing frames.
        String expected = "5178A40001003399FF" + "5178A6000B00AA551738445F5F5F44382CA1FF"
                + "5178AF000200E02E" + crc("E02E") + "FF" + "5178BE0001000000FF" + speed
                + ("5178A2003000" + row + crc(row) + "FF").repeat(30)
                + speed + "5178A10002003000F9FF".repeat(2) + "5178A6000B00AA5517000000000000001711FF" + "5178A30001000000FF";
        String image = pattern("in.png", 384, 30);
        assertEquals(expected, hex("image_path:'" + image + "', model:'v5g'"));
        // chengong frames end with the byte sum of the whole row
        int sum = 0;
        // Sums the unsigned bytes, so FF adds 255, not -1; only the low byte of the sum is sent.
        for (byte b : ConvertUtils.hexString2Bytes(row)) {
            sum += b & 0xFF;
        }
        assertEquals(("5178A2003000" + row + String.format("%02X", sum & 0xFF) + "FF").repeat(30),
                hex("image_path:'" + image + "', model:'v5g', isBQReceiveAndPrintDevice:true, bqFrom:'chengong'"));
    }

    @Test
    public void hexSendsV5gGrayAsLzoFramesAsJpegOrAsRawRows() throws Exception {
        String image = pattern("in.png", 384, 30);
        String gray = "image_path:'" + image + "', is_gray_print:true, ";
        // chongcheng gray sends LZO frames of 4-bit gray, two frames for the 30 rows, with #@
        // between them when neddAddSplitSymbol is set; convertTo16:false puts 8-bit levels in the
        // rows instead.
        String frames = hex(gray + "model:'v5g', isBQReceiveAndPrintDevice:true, bqFrom:'chongcheng', neddAddSplitSymbol:true");
        assertEquals(grayRow(384, true).repeat(30), lzoFrames(frames, "5178CF00", 2));
        String eightBits = hex(gray + "model:'v5g', isBQReceiveAndPrintDevice:true, bqFrom:'chongcheng', convertTo16:false");
        assertEquals(grayRow(384, false).repeat(30), lzoFrames(eightBits, "5178CF00", 2));

        String jpeg = hex(gray + "model:'v5g'");
        // Without a device flag, V5g gray sends a JPEG file, FFD8 to FFD9, between 3-byte prefix
        // and suffix frames, which are cut off before decoding; the file is 1280×720, not the
        // pattern's size.
        assertTrue(jpeg.startsWith("5178A2FFD8") && jpeg.endsWith("FFD95178A1"));
        byte[] file = ConvertUtils.hexString2Bytes(jpeg.substring(6, jpeg.length() - 6));
        Bitmap sent = BitmapFactory.decodeByteArray(file, 0, file.length);
        assertEquals(1280, sent.getWidth());
        assertEquals(720, sent.getHeight());

        String grayRow = grayRow(384, false);
        // For MXW010, each of the 30 rows goes out as its own frame of 8-bit gray with CRC-8 and
        // FF.
        assertEquals(("5178C0008001" + grayRow + crc(grayRow) + "FF").repeat(30), hex(gray + "model:'v5g', originBleName:'MXW010'"));
        // V5g's own gray rows declare their 384 bytes
        Bitmap white = Bitmap.createBitmap(384, 2, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        String whiteRow = "FF".repeat(384);
        // Two white rows become two frames of 384 FF bytes each.
        assertTrue(new V5g("GT02").getGrayPrintData(white, 0, 0, 12000).toUpperCase().contains(("5178A2008001" + whiteRow + crc(whiteRow) + "FF").repeat(2)));
    }

    @Test
    public void hexEncodesV5xDotAndGrayWithAndWithoutSerialPort() throws Exception {
        String image = "image_path:'" + pattern("in.png", 384, 30) + "', model:'v5x', ";
        // A head frame carries the height, 30 as 1E00, with its CRC-8, and no trailer follows the
        // rows.
        String header = "2221A9000200" + le16(30) + crc(le16(30)) + "FF";
        String dot = row(384, false);
        JSONObject answer = call("hex", "{scale:1, left:0, top:0, rotate:0, print_mode:'original', " + image + "}");
        assertEquals(header + dot.repeat(30), answer.getString("hex"));
        // Each pattern row has 10 black pixels (0–7, 16 and 383), so 300 are black and 374 × 30
        // white.
        assertEquals(10 * 30, answer.getIntValue("black_dot"));
        assertEquals(374 * 30, answer.getIntValue("white_dot"));
        // Over the serial port each row is wrapped in a frame and followed by two zero bytes;
        // without the port the rows are sent bare, as dot or gray, 4-bit by default.
        assertEquals(header + ("2221A8003000" + dot + "0000").repeat(30), hex(image + "v5x_serial_port:true"));
        assertEquals(header + grayRow(384, true).repeat(30), hex(image + "is_gray_print:true"));
        assertEquals(header + grayRow(384, false).repeat(30), hex(image + "is_gray_print:true, convertTo16:false"));
        assertEquals(header + ("2221A800C000" + grayRow(384, true) + "0000").repeat(30), hex(image + "is_gray_print:true, v5x_serial_port:true"));
    }

    @Test
    public void hexSendsV5mTwoRowPacketsBetweenCountFrames() throws Exception {
        StringBuilder packets = new StringBuilder();
        for (int i = 0; i < 15; i++) {
            // Fifteen packets of two top-bit-first rows cover the 30 rows; each is numbered with a
            // 16-bit big-endian index counting from 0 and ended by 00.
            packets.append("55").append(String.format("%04X", i)).append(row(384, true).repeat(2)).append("00");
        }
        assertEquals("5A04000F00" + packets + "5A04000F01", hex("image_path:'" + pattern("in.png", 384, 30) + "', model:'v5m', modified_px:384"));
    }

    @Test
    public void hexFramesV5cRowsAndCutsThemAtTheHeightLimit() throws Exception {
        String image = "image_path:'" + pattern("in.png", 384, 30) + "', model:'v5c', modified_px:384, ";
        String row = row(384, false);
        String frame = "5688A4003000" + row + crc(row) + "FF";
        // A mixHeight above the 30 rows sends them all; 20 cuts the image to 20 rows and sets
        // heigthIsCuted, with dstHeight 20.
        assertEquals(frame.repeat(30), hex(image + "mixHeight:40"));
        JSONObject cut = call("hex", "{scale:1, left:0, top:0, rotate:0, print_mode:'original', " + image + "mixHeight:20}");
        assertEquals(frame.repeat(20), cut.getString("hex"));
        assertTrue(cut.getBooleanValue("heigthIsCuted"));
        assertEquals(20, cut.getIntValue("dstHeight"));
        // Gray at the cut height fits in one LZO frame.
        assertEquals(grayRow(384, true).repeat(20), lzoFrames(hex(image + "mixHeight:20, is_gray_print:true"), "5688A500", 1));
    }

    @Test
    public void hexCompressesV10gRowsWithZlibBehindTheirSizes() throws Exception {
        String image = "image_path:'" + pattern("in.png", 380, 30) + "', model:'v10g', modified_px:380, ";
        String hex = hex(image.replace(", model", ", print_mode:'x', model"));
        assertEquals("1B2321" + "0030" + "001E", hex.substring(0, 14));
        // The four bytes after the 7-byte head give the zlib stream's length in bytes, big-endian,
        // and must match what follows.
        assertEquals(hex.length() - 22, 2 * Integer.parseInt(hex.substring(14, 22), 16));
        assertEquals(row(380, true).repeat(30), ConvertUtils.BinaryToHexString(inflate(hex.substring(22))));
        // taller than mixHeight: shrunk to 20 rows of 253 px; shorter on hbz paper: centred in it
        assertEquals("1B2321" + "0020" + "0014", hex(image + "mixHeight:20").substring(0, 14));
        // On hbz paper with mixHeight 40, 5 blank rows of 48 zero bytes come before the 30 pattern
        // rows.
        String centred = hex(image + "mixHeight:40, paperType:'hbz'");
        assertEquals("1B2321" + "0030" + "0023", centred.substring(0, 14));
        assertEquals("00".repeat(48 * 5) + row(380, true).repeat(30), ConvertUtils.BinaryToHexString(inflate(centred.substring(22))));
    }

    @Test
    public void hexSendsOtherModelsInBandsOf24Rows() throws Exception {
        StringBuilder expected = new StringBuilder();
        // The 30 rows make two bands, 24 and 6 high. Each pixel column gives three bytes, top bit
        // first, so a black column is FFFFFF in the full band and FC0000 (six set bits) in the
        // last.
        for (String lower : Arrays.asList("FFFFFF", "FC0000")) {
            expected.append("1B2A21" + "80" + "01");
            for (int x = 0; x < 384; x++) {
                expected.append(black(x, 384) ? lower : "000000");
            }
            expected.append("1B33000A");
        }
        // One closing command ends the stream after the bands.
        expected.append("1B6404");
        assertEquals(expected.toString(), hex("image_path:'" + pattern("in.png", 384, 30) + "', model:'v5'"));
    }

    @Test
    public void hexForV10GHBPrintsJoinsEachImagesV10gHex() throws Exception {
        String image = pattern("in.png", 384, 30);
        String one = hex("image_path:'" + image + "', model:'v10g', modified_px:384, print_mode:'x'");
        JSONObject answer = call("hexForV10GHBPrints", "{images_path:'[\"" + image + "\",\"" + image + "\"]', model:'v10g', print_mode:'x', scale:1, left:0, top:0, rotate:0, modified_px:384}");
        // Each image's v10g hex is followed by 1D0C, and an empty list answers code -1.
        assertEquals((one + "1D0C").repeat(2), answer.getString("hex").toUpperCase());
        assertEquals(-1, call("hexForV10GHBPrints", "{images_path:'[]', model:'v10g', print_mode:'x', scale:1, left:0, top:0, rotate:0}").getIntValue("code"));
    }

    @Test
    public void v5gCommandsEndWithTheirCrc8AndFf() throws Exception {
        // Without cmd_text the preset frame is answered, ending in F9, the CRC-8 of 30 00, and FF.
        assertEquals("5178A10002003000F9FF", call("getV5gCRC8CMD", "{}").getString("hex_cmd"));
        // The text lists signed bytes, so 81, 120 and -92 are 51, 78 and A4. The output keeps the
        // first seven bytes, then 97, the CRC-8 of the single payload byte 31, then FF.
        assertEquals("5178A40001003197FF", call("getV5gCRC8CMD", "{cmd_text:'81, 120, -92, 0, 1, 0, 49, 0, 0', len:1}").getString("hex_cmd"));
        // empty or blank text: one answer, code -1
        Answers blank = new Answers();
        module.getV5gCRC8CMD(JSONObject.parseObject("{cmd_text:'  '}"), blank);
        assertEquals(1, blank.values.size());
        assertEquals(-1, blank.last().getIntValue("code"));
        // With ten numbers, the payload 48 00 gets the CRC-8 F3.
        assertEquals("5178A10002004800F3FF", call("getV5GSpeedPageCmd", "{cmd_text:'81, 120, -95, 0, 2, 0, 72, 0, 0, 0'}").getString("hex_cmd"));
        // any other length sends the preset feed
        assertEquals("5178A10002003000F9FF", call("getV5GSpeedPageCmd", "{cmd_text:'1, 2, 3'}").getString("hex_cmd"));
    }

    @Test
    public void crc8IsPolynomial07FromZeroAndOddHexGetsALeadingZero() {
        // Single bytes and two-byte payloads with their CRC-8 results; the same check bytes appear
        // in the frames above.
        byte[][] frames = {{0x31}, {0x32}, {0x35}, {0x30, 0x00}, {0x48, 0x00}};
        int[] crcs = {0x97, 0x9E, 0x8B, 0xF9, 0xF3};
        for (int i = 0; i < frames.length; i++) {
            assertEquals(crcs[i], ConvertUtils.calcCrc8(frames[i], 0, frames[i].length) & 0xFF);
        }
        // An odd-length hex string is read as if a 0 led it, and bytes print in uppercase.
        assertEquals("012C", ConvertUtils.BinaryToHexString(ConvertUtils.hexString2Bytes("12c")));
        // Pure red gives gray level 76.
        assertEquals(76, ConvertUtils.RGB2Gray(255, 0, 0));
    }
}
