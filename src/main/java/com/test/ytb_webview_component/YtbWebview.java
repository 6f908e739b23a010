/*
 * Hosts a WebView inside a FrameLayout as a component that page script can call to load pages or
 * HTML, run scripts, move through history and save screenshots to files. Most results go back to
 * the page through fireStatusChange, which fires the onStatusChange event with a map whose numeric
 * type code names the operation; evaluateJavascript instead answers through its own callback. An
 * ImageView stacked beneath the WebView acts as a cover: the scrolling screenshot shows a bitmap
 * in it and brings it forward, and toHideCoverImage puts the WebView back on top. Work that
 * depends on scroll position first runs the private toTop animation and continues in its onSuccess
 * callback. destroy sets webView to null, and the delayed loadmore tasks check for that.
 */
package com.test.ytb_webview_component;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.test.ytb_webview_component.lib.Screenshot;
import com.test.ytb_webview_component.lib.callback.ScreenshotListener;
import com.test.ytb_webview_component.lib.callback.ScrollListener;
import com.test.ytb_webview_component.utils.HtmlHandle;
import com.test.ytb_webview_component.utils.Tools;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class YtbWebview extends UniComponent<FrameLayout> {

    private String TAG = "YTB_WEBVIEW";

    /**
     * Created in initComponentHostView and set to null by destroy. Methods that use it need the
     * host view to have been built and not yet destroyed; only loadmore's delayed tasks check it
     * for null.
     */
    private WebView webView;

    private FrameLayout frameLayout;

    /**
     * Cover view stacked beneath the WebView. It stays GONE except while the scrolling screenshot
     * shows a bitmap in it.
     */
    private ImageView imageView;

    /**
     * Kept from initComponentHostView so getFullPictureByScroll can pass it to the Screenshot
     * builder.
     */
    private Context context;

    /**
     * Holds the most recent Screenshot so the toTop callback in getFullPictureByScroll can start
     * it once it is built; each call replaces it.
     */
    private Screenshot screenshot;



    public YtbWebview(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {

        super(instance, parent, basicComponentData);
        Tools.enableSlowWholeDocumentDraw();
        Log.i(TAG, "YtbWebview: ");

    }

    @UniComponentProp(name = "loadUrl")
    public void setLoadUrl(String loadUrl){
    }

    @Override
    public FrameLayout initComponentHostView(Context context) {

        this.context = context;

        frameLayout  = new FrameLayout(context);

        webView = new WebView(context);

        //隐藏滚动条
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);


        //支持js
        WebSettings settings = webView.getSettings();

        settings.setAllowFileAccess(true);//设置可以访问文件
        settings.setJavaScriptEnabled(true);//设置webview支持javascript脚本
        settings.setJavaScriptCanOpenWindowsAutomatically(true);//设置js可以直接打开窗口，如window.open()，默认为false
        //本地文件页面的脚本不可读取其它文件, 也不可跨域访问
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setDomStorageEnabled(true);//设置支持DOM storage API

        //其它
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setLoadsImagesAutomatically(true);
        settings.setGeolocationEnabled(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);//允许https页面加载http内容
        // setAppCacheEnabled was removed in Android 13 (API 33), together with the application cache
        settings.setDatabaseEnabled(true);

        //是否可以缩放
        settings.setSupportZoom(true);
        //设置user-agent
        settings.setUserAgentString("User-Agent: MQQBrowser/26 Mozilla/5.0 (Linux; U; Android 2.3.7; zh-cn; MB200 Build/GRJ22; CyanogenMod-7) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");

        //改变焦点模式
        webView.requestFocusFromTouch();

        //禁止长按
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            // Returning true consumes the long press, so the WebView's own long-press handling,
            // such as text selection, does not start.
            public boolean onLongClick(View v) {
                return true;
            }
        });
        webView.setLongClickable(false);

        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setLoadWithOverviewMode(true);

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                //若schemt则拦截并自行处理
                Uri uri = Uri.parse(message);

                if("wtx".equals(uri.getScheme())){
                    if("heightChange".equals(uri.getAuthority())){
                        //网页高度变化时, 回调通知平台层
                        getCurrentSize();
                        result.confirm("YES");
                    }else{
                        //网页上自定义的消息通知
                        Map<String, Object> data = new HashMap<>();
                        data.put("code", 0);
                        data.put("type", 6);
                        data.put("authority", uri.getAuthority());
                        data.put("msg", "自定义消息通知触发");
                        fireStatusChange(data);
                        result.confirm();
                    }
                    // Returning true tells the WebView that the prompt was handled, so no dialog
                    // is shown.
                    return true;
                }
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
        });

        //设置WebViewClient
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e(TAG, "shouldOverrideUrlLoading: 1111111111"+url);
                try {
                    // http and https links load in this same WebView, and wtx links are swallowed
                    // without navigating. Any other scheme goes to the system as an ACTION_VIEW
                    // intent. If parsing or starting that intent throws, for instance when no app
                    // handles the scheme, the error is logged and returning false lets the WebView
                    // try the URL itself.
                    if (url.startsWith("http:") || url.startsWith("https:")) {
                        view.loadUrl(url);
                        return true;
                    }else if(url.startsWith("wtx")){
                        return true;
                    }
                    // Otherwise allow the OS to handle things like tel, mailto, etc.
                    Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    mUniSDKInstance.getContext().startActivity(in);
                    return true;
                }catch (Exception err){
                    Log.i(TAG, "shouldOverrideUrlLoading: " + err.getMessage());
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i(TAG, "onPageFinished: " + url);
                // Type 2 event. Its height is the view's laid-out height, not the page's content
                // height.
                Map detail = new HashMap();
                detail.put("code", 0);
                detail.put("type", 2);
                detail.put("msg", "webview onPageFinished");
                detail.put("height", webView.getHeight());
                fireStatusChange(detail);
            }
        });

        Log.i(TAG, "initComponentHostView: ");

        // The type 1 event fires while the views are still being built, before this method returns
        // the host view.
        Map<String, Object> detail = new HashMap<>();
        detail.put("code", 0);
        detail.put("type", 1);
        detail.put("msg", "组件初始化完成");
        fireStatusChange(detail);

        // The cover ImageView is added first and the WebView second, so the WebView draws on top
        // until bringToFront changes the order. The cover starts out GONE.
        imageView = new ImageView(context);
        FrameLayout.LayoutParams imageviewParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        imageView.setLayoutParams(imageviewParams);
        imageView.setVisibility(View.GONE);
        frameLayout.addView(imageView);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        webView.setLayoutParams(params);
        frameLayout.addView(webView);

        return frameLayout;
    }

    /**
     * Script entry point that delegates to getCapturePicture.
     */
    @UniJSMethod()
    public void getFullPicture(){
        this.getCapturePicture();
    }

    /**
     * After scrolling to the top, schedules loadNums scroll-to-bottom scripts at delayTime,
     * 2*delayTime and so on, in milliseconds. For example, loadNums 3 with delayTime 500 scrolls
     * at 500, 1000 and 1500 ms, and the result of the third script fires the type 36 event. With
     * loadNums 0 or less nothing is scheduled and no type 36 event fires.
     */
    @UniJSMethod()
    public void loadmore(int loadNums, int delayTime){
        /**
         * @param loadNums 要加载的次数
         * @param delayTime 延迟delayTime, 向下滚动一次
         */
        toTop(new ScrollListener.Adapter(){
            @Override
            public void onSuccess() {
                Log.i(TAG, "onSuccess: 封面");
                for(int index = 1 ; index <= loadNums ; index++){
                    // t is the one-based step index. It sets the step's delay and identifies the
                    // last step.
                    final int t = index;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the step if destroy has released the WebView during the delay.
                            if (webView == null) return;
                            webView.evaluateJavascript("(function() { window.scrollTo(0, document.body.scrollHeight); })();", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    if( t == loadNums ){
                                        Map<String, Object> data = new HashMap<>();
                                        data.put("code", 0);
                                        data.put("type", 36);
                                        data.put("msg", "更多内容加载完毕");
                                        fireStatusChange(data);
                                    }
                                }
                            });
                        }
                    }, t*delayTime);
                }


            }
        });
    }

    /**
     * Builds a Screenshot of the WebView that writes to a fresh save path, then scrolls to the top
     * and starts it. On success the view scrolls back to the top, the cover is hidden and a type 3
     * event carries the file path. On failure the view scrolls back and the cover is hidden, but
     * no event fires. The Screenshot decides when to call showCoverImage and hideCoverImage.
     */
    @UniJSMethod()
    public void getFullPictureByScroll(){


        /**
         * 第一步: 截取图片
         *
         * */
        final String fileName = Tools.getSavePath(mUniSDKInstance);

        screenshot = new Screenshot.Builder(context)
                .setTarget(webView)
                .setScreenshotType(true)
                .setFilePath(fileName)
                .setScreenshotListener(new ScreenshotListener() {

                    @Override
                    public void onSuccess(Bitmap bitmap, boolean hasCover) {
                        Log.e("MainActivity", "onSuccess");
                        toTop(new ScrollListener.Adapter(){
                            @Override
                            public void onSuccess() {
                                toHideCoverImage();

                                Map<String, Object> data = new HashMap<>();
                                data.put("code", 0);
                                data.put("type", 3);
                                data.put("msg", "截图成功");
                                data.put("path", fileName);
                                fireStatusChange(data);
                            }
                        });
                    }

                    @Override
                    public void onFail(int errorCode, String errorDesc) {
                        Log.e("MainActivity", "onFail = " + errorDesc);
                        toTop(new ScrollListener.Adapter(){
                            @Override
                            public void onSuccess() {
                                toHideCoverImage();
                            }
                        });
                    }

                    @Override
                    public void onPreStart() {
                        Log.e("MainActivity", "onPreStart");
                    }

                    @Override
                    public void showCoverImage(Bitmap bitmap) {
                        // Puts the bitmap into the cover ImageView, makes it visible and raises it
                        // above the WebView. Exceptions are only logged.
                        try{
                            //imageView
                            Log.i(TAG, "showCoverImage: " + imageView);
                            FrameLayout.LayoutParams imageviewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

                            imageView.setImageBitmap(bitmap);
                            imageView.setVisibility(View.VISIBLE);
                            imageView.setLayoutParams(imageviewParams);
                            imageView.bringToFront();
                        }catch (Exception err){
                            Log.i(TAG, "showCoverImage catch: " + err.getMessage());
                        }
                    }

                    @Override
                    public void hideCoverImage() {
                        toHideCoverImage();
                    }
                })
                .build();

        // The capture starts only after the scroll-to-top animation ends, so it begins from the
        // top of the page.
        toTop(new ScrollListener.Adapter(){
            @Override
            public void onSuccess() {
                screenshot.start();
            }
        });
    }

    /**
     * Empties and hides the cover, reapplies MATCH_PARENT by WRAP_CONTENT layout params to the
     * WebView and brings the WebView to the front. Returns a status message, with the exception
     * message appended on failure; hideCoverView forwards it as the msg of a type 33 event.
     */
    private String toHideCoverImage(){
        String msg = "";
        try{
            //imageView
            imageView.setImageBitmap(null);
            imageView.setVisibility(View.GONE);
            FrameLayout.LayoutParams imageviewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            //webview
            webView.setLayoutParams(imageviewParams);
            webView.bringToFront();
            msg = "隐藏成功";
        }catch(Exception err){
            Log.i(TAG, "hideCoverImage catch: " + err.getMessage());
            msg = "隐藏失败，" + err.getMessage();
        }
        Log.i(TAG, "hideCoverImage: " + msg);
        return msg;
    }

    @UniJSMethod()
    public void hideCoverView(){
        String msg = toHideCoverImage();
        Map<String, Object> data = new HashMap<>();
        data.put("code", 0);
        data.put("type", 33);
        data.put("msg", msg);
        fireStatusChange(data);
    }


    @UniJSMethod()
    public void changeShowStatus(JSONArray data){
    }


    /**
     * Starts the scroll to the top and then fires type 35 right away. Type 34 follows when the 200
     * ms animation ends, so the page receives 35 before 34.
     */
    @UniJSMethod()
    public void toTop(){
        toTop(new ScrollListener.Adapter(){
            @Override
            public void onSuccess() {
                Map<String, Object> data = new HashMap<>();
                data.put("code", 0);
                data.put("type", 34);
                data.put("msg", "已置顶");
                fireStatusChange(data);
            }
        });
        Map<String, Object> data = new HashMap<>();
        data.put("code", 0);
        data.put("type", 35);
        data.put("msg", "开始置顶");

        fireStatusChange(data);
    }


    /**
     * Animates from 0 to 0 over 200 ms, so every frame scrolls the WebView to the top-left corner.
     * scrollListener.onSuccess runs from onAnimationEnd, which makes this a delayed continuation
     * that runs once the page is at the top.
     */
    private void toTop(ScrollListener scrollListener){
        /**
         *
         * 滚动到顶部
         *
         * */
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0,0);
        valueAnimator.setInterpolator(new LinearInterpolator());

        valueAnimator.setDuration(200);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                int offSet = (Integer) animation.getAnimatedValue();
                webView.scrollTo(0, 0+offSet);
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                scrollListener.onSuccess();
            }

            @Override
            public void onAnimationStart(Animator animation) {

            }
        });
        valueAnimator.start();
    }

    @UniJSMethod()
    public void getCurrentPicture(){
        this.getCapturePicture_3();
    }

    @UniJSMethod()
    public void loadUrl(String url){
        Log.i(TAG, "loadUrl: " + url);
        change_url(url);
    }

    /**
     * The cache mode stays LOAD_NO_CACHE for all later loads in this WebView, because nothing here
     * sets it back. The cache is cleared even when the URL turns out to be null or empty and
     * nothing loads.
     */
    @UniJSMethod()
    public void disableCacheAndLoadUrl(String url){
        //禁用并清除webview缓存
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.clearCache(true);
        change_url(url);
    }

    @UniJSMethod()
    public void getCurrentSize(){
        webView.measure(0,0);
        int w = webView.getMeasuredWidth();
        int h = webView.getMeasuredHeight();
        Log.i("zzz","measuredWidth="+w);
        Log.i("zzz","measuredHeight="+h);

        Map<String, Object> detail = new HashMap<>();
        detail.put("code", 0);
        detail.put("type", 5);
        detail.put("width", w);
        detail.put("height", h);
        detail.put("msg", "网页尺寸");
        fireStatusChange(detail);
    }

    @UniJSMethod()
    public void getCurrentUrl(){
        // getUrl and getOriginalUrl differ when the last load was redirected. Both go out with the
        // title as a type 4 event.
        String current_url = webView.getUrl();
        String current_title = webView.getTitle();
        String original_url = webView.getOriginalUrl();
        Log.i(TAG, "current_url: " + current_url);
        Log.i(TAG, "current_title: " + current_title);
        Log.i(TAG, "original_url: " + original_url);

        Map<String, Object> detail = new HashMap<>();
        detail.put("code", 0);
        detail.put("type", 4);
        detail.put("current_url", current_url);
        detail.put("current_title", current_title);
        detail.put("original_url", original_url);
        detail.put("msg", "当前网页网址");
        fireStatusChange(detail);
    }

    @UniJSMethod()
    public void back(){
        // Does nothing when there is no history entry in that direction; forword behaves the same
        // way going forward.
        if(webView.canGoBack()){
            webView.goBack();
        }
    }

    @UniJSMethod()
    public void forword(){
        if(webView.canGoForward()){
            webView.goForward();
        }
    }

    @UniJSMethod()
    public void changeFontSize(String value){
        Log.i(TAG, "changeFontSize: " + value);
        // Builds a javascript: URL that sets the font size of #container through the page's $
        // function. For value "18" it runs $("#container").css('fontSize','18px'). The value is
        // inserted as is, so it has to be a plain number.
        String func = "javascript:$(\"#container\").css('fontSize','"+value+"px')";
        webView.loadUrl(func);
    }

    @UniJSMethod()
    public void execJavascript(String javascript) {
        // loadUrl runs the string as script only when it starts with javascript:; any other string
        // is loaded as a URL.
        webView.loadUrl(javascript);
    }

    @UniJSMethod()
    public void evaluateJavascript(String javascript, UniJSCallback callback) {
        final JSONObject data = new JSONObject();
        // A null or empty script gets an immediate answer with code -1. Otherwise the callback
        // receives code 0 and the script's result, which WebView passes as a JSON-encoded string.
        if(javascript == null || javascript.length() == 0){
            data.put("code", -1);
            data.put("flag", 1);
            data.put("value", "");
            data.put("msg", "js语句不能为空");
            callback.invoke(data);
        }else {
            webView.evaluateJavascript(javascript, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    data.put("code", 0);
                    data.put("flag", 1);
                    data.put("value", value);
                    data.put("msg", "js执行成功");
                    callback.invoke(data);
                    Log.i(TAG, "onReceiveValue: 111");
                }

            });
        }

    }



    /**
     * Wraps data under "detail" and fires it as onStatusChange. The type field inside data tells
     * the page which operation produced it.
     */
    private void fireStatusChange(Map<String, Object> data) {
        Map<String, Object> dataReq = new HashMap();
        dataReq.put("detail", data);
        this.fireEvent("onStatusChange", dataReq);
    }

    /**
     * Null and empty URLs are ignored, so loadUrl and disableCacheAndLoadUrl load nothing in that
     * case.
     */
    private void change_url(String url){
        Log.i(TAG, "change_url: " + url);
        if(url != null){
            if(!"".equals(url)){
                webView.loadUrl(url);
            }
        }
    }

    @UniJSMethod()
    public void showHtml(JSONObject params){
        // basePath stays null when params has no base_url. When present, it is the base used to
        // resolve relative links in the generated HTML.
        String basePath = null;
        String html = HtmlHandle.getHtml(params);
        if(params.containsKey("base_url")){
            basePath = params.getString("base_url");
        }
        webView.loadDataWithBaseURL(basePath, html, "text/html","utf-8",null);
    }

    @UniJSMethod()
    public void getCapturePicture(){
        // Pages whose measured height exceeds 100000 px are refused with a type 301 event before
        // anything is captured.
        int h = webView.getMeasuredHeight();
        if(h>100000){
            Map<String, Object> detail = new HashMap<>();
            detail.put("code", 0);
            detail.put("type", 301);
            detail.put("msg", "系统检测到, 生成的图片过大, 请缩放字体后再来操作吧!");
            fireStatusChange(detail);
            return;
        }

        Picture snapShot = webView.capturePicture();

        int width = snapShot.getWidth();
        int height = snapShot.getHeight();


            // An empty capture returns without firing an event.
            if( width<=0 || height<=0 ){
                 return ;
            }

            // scale_width applies only to pages taller than 62000 px. Shorter pages keep the
            // captured width and height.
            float scale_width = 1000f;

            //页面过高时按比例缩小图片宽度
            if( height>62000 ){
                if( height<=70000 ){
                    scale_width = 900f;
                }else if( height<=80000 ){
                    scale_width = 800f;
                }else if( height<=90000 ){
                    scale_width = 700f;
                }else if( height>90000 ){
                    scale_width = 600f;
                }

                float rate = scale_width/width;

                width = (int) scale_width;
                height = (int) (height*rate);
            }

            Bitmap bitmap = null;

            try {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // drawPicture scales the captured picture into the target rectangle, so the
                // reduced width and height shrink the drawing rather than crop it.
                canvas.drawPicture(snapShot, new Rect(0, 0, width, height));

                //将bitmap通过文件写入方式保存为图片
                String path = Tools.getSavePath(mUniSDKInstance);

                FileOutputStream out = new FileOutputStream(path);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
                Log.i(TAG, "restLoadUrl: 截图成功");

                Map<String, Object> detail = new HashMap<>();
                detail.put("code", 0);
                detail.put("type", 3);
                detail.put("msg", "截图成功");
                // scale_width reports the width actually written, which equals the captured width
                // when no scaling happened.
                detail.put("scale_width", String.valueOf(width));
                detail.put("path", path);
                fireStatusChange(detail);

        }catch (Exception e){
            Log.i(TAG, e.getMessage());
        }finally {
                // The bitmap is recycled whether or not saving succeeded.
                if (bitmap != null) bitmap.recycle();
            }
    }

    /**
     * Draws the whole WebView into a bitmap as tall as its content. The height converts content
     * height to pixels using the current scale and rounds to the nearest pixel: contentHeight 2000
     * at scale 2.75 gives 5500 + 0.5, truncated to 5500. RGB_565 stores two bytes per pixel and
     * has no alpha.
     */
    @UniJSMethod()
    public void getCapturePicture_2(){

        float scaledensity = webView.getScale();
        int webViewHeight = (int) (webView.getContentHeight() * scaledensity + 0.5);
        int webviewWidth = webView.getWidth();
        Bitmap bitmap = Bitmap.createBitmap(webviewWidth, webViewHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        webView.draw(canvas);

        try {
            //将bitmap通过文件写入方式保存为图片
            String path = Tools.getSavePath(mUniSDKInstance);
            FileOutputStream out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            Log.i(TAG, "restLoadUrl: 截图成功 draw");

            Map detail = new HashMap();
            detail.put("code", 0);
            detail.put("type", 3);
            detail.put("msg", "截图成功");
            detail.put("path", path);
            fireStatusChange(detail);
            return;

        }catch (Exception e){
            Log.e(TAG, e.getMessage());
        }finally {
            bitmap.recycle();
        }
    }

    /**
     * Saves the WebView's drawing cache, which holds only the view's current on-screen area. Any
     * failure is logged and no event fires; the finally block turns the cache off and closes the
     * stream in every case.
     */
    @UniJSMethod()
    public void getCapturePicture_3(){
        webView.setDrawingCacheEnabled(true);
        Bitmap bitmap = webView.getDrawingCache();
        Log.d(TAG, "bitmap--" + bitmap);
        FileOutputStream out = null;
        try {
            String path = Tools.getSavePath(mUniSDKInstance);
            out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            webView.setDrawingCacheEnabled(false);
            Log.i(TAG, "restLoadUrl: 截图成功 getDrawingCache");

            Map detail = new HashMap();
            detail.put("code", 0);
            detail.put("type", 3);
            detail.put("path", path);
            detail.put("msg", "截图成功");
            fireStatusChange(detail);
            return;
        }catch (Exception e){
            Log.e(TAG, e.getMessage());
        }finally {
            webView.setDrawingCacheEnabled(false);
            try { if (out != null) out.close(); } catch (Exception e) { Log.e(TAG, e.getMessage()); }
        }
    }

    @Override
    public void destroy() {
        // release resource when you want to destroy your component.
        Log.i(TAG, "destroy: 自动执行了");

        // Loads an empty document and clears history before destroying the WebView. The field is
        // then set to null, which the pending loadmore tasks check before they run.
        if (webView != null) {
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            webView.destroy();
            webView = null;
        }

        super.destroy();
    }



}
