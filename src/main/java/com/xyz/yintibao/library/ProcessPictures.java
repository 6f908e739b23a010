/*
 * Static OpenCV helpers for single-channel grayscale images: Gaussian and bilateral smoothing,
 * gamma correction, sharpening, contrast scaling and histogram equalization, plus two helpers that
 * choose a contrast factor or a gamma from the mean brightness. The methods share no state, so
 * they can be chained in any order. blurWithGuas and enhancedImageNew write into the Mat they are
 * given. The others fill a separate Mat, except that gammaTransformation returns the input itself
 * when gamma is 1.
 */
package com.xyz.yintibao.library;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.CLAHE;
import org.opencv.imgproc.Imgproc;

 public class ProcessPictures {
    /**
     * 高斯模糊
     * @param grayImage
     * @return
     */
    public static Mat blurWithGuas(Mat grayImage){
        // Blurs in place with a 3x3 kernel, and sigma 0 lets OpenCV derive sigma from that size.
        // The returned Mat is the same object the caller passed in.
        Imgproc.GaussianBlur(grayImage,grayImage,new Size(3,3),0);
        return grayImage;
    }

    /**
     * 使用双边模糊
     * @param gray
     * @return
     */
    public static Mat blurWithBilateralFilter(Mat gray){
        Mat res = new Mat();
        int radius = 15;
        // Uses a neighbourhood diameter of 15 with colour and space sigmas of 80. bilateralFilter
        // needs a destination separate from its source, hence res.
        Imgproc.bilateralFilter ( gray, res, radius, 80.0, 80.0 );
        return res;
    }

    /**
     * 伽马变换
     * 注意该变换只能在255图像中执行，否则会丢失图像细节
     *
     * @param image
     *            原图像 只能是255图像
     * @param gamma
     *            1.0为线性变换
     * @return
     */
    public static Mat gammaTransformation(Mat image, float gamma) {

        // A gamma of 1 maps every pixel to itself, so the input Mat is returned without a copy.
        if (gamma == 1.000f) {
            return image;
        }

        int type = image.type();
        Mat image64F = new Mat();
        // Scales 0..255 into 0..1 so that pow stays in range. For example, 128 becomes about
        // 0.502, gamma 1.2 turns that into about 0.437, and scaling back gives about 112. Gamma
        // above 1 darkens mid-tones and below 1 brightens them.
        image.convertTo(image64F, CvType.CV_64FC1, 1 / 255.0);
        Core.pow(image64F, gamma, image64F);
        Mat result = new Mat();
        // Restores the original type and multiplies by 255 so the range matches the input again.
        image64F.convertTo(result, type, 255.0);
        image64F.release();
        return result;
    }

    /**
     * 锐化
     * @param image
     * @return
     */
    public static Mat sharpImage(Mat image){
        // The centre weight of 5 and the four -1 neighbours sum to 1, so a flat area keeps its
        // value (5*100 - 4*100 = 100) while edges are boosted.
        Mat kernel = new Mat( 3, 3, CvType.CV_32F, new Scalar(0) );
        kernel.put( 0, 1, new double[] { -1 });
        kernel.put( 1, 0, new double[] { -1 });
        kernel.put( 1, 2, new double[] { -1 });
        kernel.put( 2, 1, new double[] { -1 });
        kernel.put( 1, 1, new double[] { 5 });
        Mat dst = new Mat();
        // Depth -1 keeps the output in the input's depth, so results saturate at that type's
        // limits.
        Imgproc.filter2D( image,  dst, -1, kernel );
        return dst;
    }

    /**
     * 对比度增强
     * @param image 原始图片
     * @param num 增强指数
     * @return
     */
    public static Mat enhancedImage(Mat image,double num){
        Mat res = new Mat();
        // convertScaleAbs takes |pixel*num| and saturates to 8 bits. With num 1.07, 200 becomes
        // 214 and 240 is capped at 255.
        Core.convertScaleAbs ( image, res, num,0 );
        return res;
    }

    /**
     * 根据mean 的值不一样，选取不一样的增长指数
     * @param image
     * @return
     */
    public static float getEnhancedParam(Mat image){
        // Only the first channel's mean is used: 200 or more picks 1.07, and anything darker picks
        // 1.06.
        Scalar meanValue =  Core.mean ( image );
        if(meanValue.val[0] >= 200){
            return 1.07f;
        }
        return 1.06f;
    }

    /**
     * Scales only pixels whose original value lies in 100..255; darker pixels keep their values.
     * gray itself is overwritten with the scaled image, so the caller's Mat changes too.
     */
    public static Mat enhancedImageNew(Mat gray,double num){
        Mat res = new Mat();
        gray.copyTo ( res );
        Mat mask = new Mat ();
        // The mask is built before scaling, so the range test uses the original values. With num
        // 1.06, 150 becomes 159 while 90 stays 90.
        Core.inRange ( gray, new Scalar ( 100 ), new Scalar ( 255 ),mask );
        Core.convertScaleAbs ( gray, gray, num,0 );
        gray.copyTo ( res,mask );
        return res;
    }

    /**
     * 直方图均衡化
     * @param grayImage
     * @return
     */
    public static Mat equalizeHistogram(Mat grayImage){
        Mat res = new Mat();
        // Equalizes over the whole image at once.
        Imgproc.equalizeHist ( grayImage, res );
        return res;
    }

    /**
     * Runs CLAHE with num as the clip limit over an 8x8 tile grid, so each tile is equalized
     * locally.
     */
    public static Mat equalizeHistogram(Mat gray,double num){
        CLAHE clahe = Imgproc.createCLAHE ( num, new Size(8,8) );
        Mat res = new Mat ();
        clahe.apply ( gray,res );
        return res;
    }

    /**
     * 获取指定的gamma值
     * @param image
     * @return
     */
    public static float getChecksumsForGamma(Mat image){
        // Maps the first channel's mean to a gamma. Means of 180 and above get 1.05 to 1.30,
        // rising with the mean, and darker means get 0.90 to 1.0. For example, a mean of 200 gives
        // 1.10 and 140 gives 0.95.
        Scalar meanValue =  Core.mean ( image );
        if(meanValue.val[0]>= 180){
            if(meanValue.val[0] < 190){
                return 1.05f;
            }else if(meanValue.val[0] >= 190 && meanValue.val[0] < 210){
                return 1.10f;
            }else if(meanValue.val[0] >= 210 && meanValue.val[0] < 230){
                return 1.20f;
            }else if(meanValue.val[0] >= 230){
                return 1.30f;
            }

        } else{
            // Means below 130 get the strongest brightening, 0.90.
            if(meanValue.val[0] < 130){
                return 0.90f;
            }else if(meanValue.val[0] >= 130 && meanValue.val[0] < 150){
                return 0.95f;
            }else if(meanValue.val[0] >= 150 && meanValue.val[0] < 170){
                return 0.95f;
            }
            // Means from 170 up to 180 fall through to 1.0, which gammaTransformation treats as no
            // change.
            return 1f;
        }
        return 1f;
    }


}
