/*
 * Bridges uni-app JavaScript calls to native photo pages: each entry method (imgCropper, show,
 * show_v2, show_v3) stores the JS callback, copies options into static PPUtil scale flags and
 * Intent extras, then requests the camera permission group. When permission is granted, the page
 * is opened through PPUtil or WTXUtilForJump. Its result is turned into a JSONObject and sent back
 * through the stored callback. The close methods finish whichever page object an earlier result
 * callback saved, and alterStatus and close_ppphoto post events on the default EventBus. The
 * fields are shared across all calls, so the most recent call's callback and activity win.
 */
package com.obraren.customphoto;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;


import com.alibaba.fastjson.JSONObject;
import com.muzhi.camerasdk.message.PpphotoBusEvent;
import com.muzhi.camerasdk.message.PrinterStatusEvent;
import com.muzhi.camerasdk.model.CameraSdkParameterInfo;
import com.muzhi.camerasdk.model.Result.WTXResultListener;
import com.muzhi.camerasdk.model.Result.WTXResultModel;
import com.muzhi.camerasdk.model.Result.WTXUtilForJump;
import com.taobao.weex.bridge.JSCallback;
import com.obraren.customphoto.util.PPResultListener;
import com.obraren.customphoto.util.PPResultModel;
import com.obraren.customphoto.util.PPUtil;
import com.obraren.customphoto.util.PermissionUtils;
import com.obraren.customphoto.util.widget.DefaultDialog;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 自定义uni模块
 * show 调起拍照页面
 * imgCropper 支持静态照片上传裁剪
 */
public class PPPHOTOModule extends UniModule {

    /**
     * Log tag used by every Log.i call in this module.
     */
    private String TAG = "YTB";
    /**
     * Echoed as "version" in every plugin_callback payload and in the success result of
     * onActivityResult.
     */
    private String version = "2025062401";

    /**
     * Overwritten by each entry method; the permission-denied path uses it as the host for the
     * settings dialog.
     */
    private Activity curActivity;

    /**
     * Each entry method overwrites this, so a result from an earlier request is delivered to
     * whichever callback was set last. It must be set before any result path runs.
     */
    private JSCallback mycallback;


    //静态图片上传裁剪
    @UniJSMethod(uiThread = true)
    public void imgCropper(JSONObject options, JSCallback uniCallback) {
        mycallback = uniCallback;  //js回调方法

        // The scale flags are static on PPUtil, so they outlive this call and affect later pages.
        // For example, {"scale":1.5} sets isScale true and scaleNum 1.5. Omitting "scale" clears
        // isScale but leaves the old scaleNum in place.
        if(options.containsKey("scale"))
        {
            PPUtil.isScale=true;
            PPUtil.scaleNum=options.getFloat("scale");
        }else{
            PPUtil.isScale=false;
        }

        // Defaults to true when the option is absent; it is forwarded to the page as the
        // "isAutoClose" extra.
        boolean isAutoClose = true;
        if(options.containsKey("isAutoClose"))
        {
            isAutoClose=options.getBooleanValue("isAutoClose");
        }

        // Without "imgPath", or when the context is not an Activity, nothing is started and the JS
        // callback is never invoked.
        if (options.containsKey("imgPath")) {
            if (mUniSDKInstance.getContext() instanceof Activity) {
                Context context = mUniSDKInstance.getContext();
                curActivity = (Activity) context;
                final PPUtil ppUtil = new PPUtil();
                final Intent intent=new Intent(curActivity, pp_camera.class);
                intent.putExtra("imgPath", options.getString("imgPath")); //图片地址
                intent.putExtra("isAutoClose",isAutoClose);
                Log.i(TAG, "imgCropper: 11111");
                //权限校验
                PermissionUtils.permission("android.permission-group.CAMERA")
                        .callback(new PermissionUtils.FullCallback() {
                            @Override
                            public void onGranted(List<String> permissionsGranted) {
                                //权限已经打开了
                                ppUtil.openCamera(context, intent, new PPResultListener() {
                                    @Override
                                    public void onCallBack(PPResultModel ppResultModel) {
                                        String picPath = "";
                                        // A null or empty path is normalised to "", so JS always
                                        // receives a string in picPath.
                                        if (ppResultModel.picPath != null && !"".equals(ppResultModel.picPath))
                                        {
                                            picPath = ppResultModel.picPath;
                                        }
                                        // Kept so a later JS call to close() can finish the crop
                                        // page.
                                        cropActivity =ppResultModel.activity;  //保存裁剪页，供 close 关闭
                                        plugin_callback(ppResultModel.code, ppResultModel.msg, ppResultModel.data,picPath);
                                    }
                                });
                            }
                            @Override
                            public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                                // On denial the settings dialog is shown, and JS gets code 401
                                // with null data and an empty picPath through the three-argument
                                // overload.
                                showOpenSetting(curActivity);
                                plugin_callback(401, "照相机权限获取失败",null);
                            }
                        })
                        .theme(new PermissionUtils.ThemeCallback() {
                            @Override
                            public void onActivityCreate(Activity activity) {
                            }
                        })
                        .request();
            }
        }
    }

    /**
     * Only the imgCropper result callback sets this, so close() does nothing before a crop result
     * has arrived.
     */
    private Activity cropActivity;
    @UniJSMethod(uiThread = true)
    public void close() {
        // Any exception from finishing the page is swallowed, so JS never sees a failure.
        try {
            if (cropActivity!=null)
            {
                cropActivity.finish();
            }
        }catch (Exception ex)
        {

        }
    }

    //v2 关闭拍照页面
    @UniJSMethod(uiThread = true)
    public void close_v2() {
        try {
            // Set only from the show_v2 result callback. Before that, this call and closeLoading
            // are no-ops.
            if (wtxResultModel!=null)
            {
                wtxResultModel.close();
            }
        }catch (Exception ex)
        {

        }
    }

    //v2 关闭加载提示
    @UniJSMethod(uiThread = true)
    public void closeLoading() {
        try {
            if (wtxResultModel!=null)
            {
                wtxResultModel.closeLoading();
            }
        }catch (Exception ex)
        {

        }
    }

    /**
     * 动态拍照
     *
     * @param options
     * @param uniCallback
     */
    @UniJSMethod(uiThread = true)
    public void show(JSONObject options, JSCallback uniCallback) {
        mycallback = uniCallback;  //js回调方法
        String title = "请横屏拍照";
        if (options.containsKey("title")) {
            title = options.getString("title");
        }

        if(options.containsKey("scale"))
        {
            PPUtil.isScale=true;
            PPUtil.scaleNum=options.getFloat("scale");
        }else{
            PPUtil.isScale=false;
        }

        // Unlike imgCropper, no image path is required, and the page also receives an
        // external-cache directory for its output.
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Context context = mUniSDKInstance.getContext();
            curActivity = (Activity) context;
            final PPUtil ppUtil = new PPUtil();
            final Intent intent=new Intent(curActivity, pp_camera.class);
            intent.putExtra("title", title);
            intent.putExtra("uniappCachePath",getUniappCachePath(curActivity));

            //权限校验
            PermissionUtils.permission("android.permission-group.CAMERA")
                    .callback(new PermissionUtils.FullCallback() {
                        @Override
                        public void onGranted(List<String> permissionsGranted) {
                            //权限已经打开了
                            ppUtil.openCamera(context, intent, new PPResultListener() {
                                @Override
                                public void onCallBack(PPResultModel ppResultModel) {
                                    String picPath = "";
                                    if (ppResultModel.picPath != null && !"".equals(ppResultModel.picPath))
                                    {
                                        picPath = ppResultModel.picPath;
                                    }

                                    plugin_callback(ppResultModel.code, ppResultModel.msg, ppResultModel.data,picPath);
                                }
                            });
                        }

                        @Override
                        public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                            showOpenSetting(curActivity);
                            plugin_callback(401, "照相机权限获取失败",null);
                        }
                    })
                    .theme(new PermissionUtils.ThemeCallback() {
                        @Override
                        public void onActivityCreate(Activity activity) {

                        }
                    })
                    .request();
        }
    }

    /**
     * 获取缓存地址
     * @return
     */
    private String getUniappCachePath(Activity activity)
    {
        // Returns "<external cache dir>/images/" with a trailing slash. If mkdirs fails or throws,
        // the path is still returned, so callers cannot tell whether the directory exists.
        String imagePath = activity.getExternalCacheDir().toString() + "/images/";
        try
        {
            File imagePathFile = new File(imagePath);
            if (!imagePathFile.exists()) {
                imagePathFile.mkdirs();
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return imagePath;
    }

    @UniJSMethod(uiThread = true)
    public void alterStatus(String status) {
        // The status string is wrapped in a PrinterStatusEvent and posted to the default EventBus.
        // Only subscribers registered for that event type receive it.
        PrinterStatusEvent eventType =new PrinterStatusEvent(status);
        EventBus.getDefault().post(eventType);
    }

    @UniJSMethod(uiThread = true)
    public void close_ppphoto() {
        Log.i(TAG, "close_ppphoto: 触发了");
        // Posts the fixed "close" command; whichever page subscribes to PpphotoBusEvent decides
        // what to close.
        PpphotoBusEvent eventType =new PpphotoBusEvent("close");
        EventBus.getDefault().post(eventType);
    }

    /**
     * Holds the last show_v2 result so that close_v2 and closeLoading can act on the still-open
     * page.
     */
    private WTXResultModel  wtxResultModel ;

    /**
     * 动态拍照 v2，返回打印类型
     * @param options
     * @param uniCallback
     */
    @UniJSMethod(uiThread = true)
    public void show_v2(JSONObject options, JSCallback uniCallback) {
        Log.i(TAG, "show_v2: ");
        mycallback = uniCallback;  //js回调方法

        // Defaults to true; it reaches the page as the "isHideCamareIcon" extra.
        boolean isHideCamareIcon =true;
        if (options.containsKey("isHideCamareIcon")) {
            isHideCamareIcon = options.getBoolean("isHideCamareIcon");
        }

        String title = "请横屏拍照";
        if (options.containsKey("title")) {
            title = options.getString("title");
        }

        if(options.containsKey("scale"))
        {
            PPUtil.isScale=true;
            PPUtil.scaleNum=options.getFloat("scale");
        }else{
            PPUtil.isScale=false;
        }

        // Default used when JS omits "app_version"; the value is passed through to the page via
        // cameraParam.
        String app_version="6.09.21";
        if (options.containsKey("app_version")) {
            app_version = options.getString("app_version");
        }

        boolean is_check_charging =false;
        if (options.containsKey("is_check_charging"))
        {
            is_check_charging =options.getBoolean("is_check_charging");
        }


        if (mUniSDKInstance.getContext() instanceof Activity) {
            curActivity = (Activity) mUniSDKInstance.getContext();
            WTXUtilForJump wtxUtilForJump = new WTXUtilForJump();

            // Single-image mode with the in-app camera hidden, cropping off and filters on.
            // Because autoClose is false, the page stays open after returning a result, and JS
            // must call close_v2 to dismiss it.
            CameraSdkParameterInfo cameraParam = new CameraSdkParameterInfo();
            cameraParam.setSingle_mode(true);
            cameraParam.setShow_camera(false);
            cameraParam.setCroper_image(false);
            cameraParam.setFilter_image(true);
            cameraParam.setCheckCharging(is_check_charging);
            cameraParam.setAppVersion(app_version);
            cameraParam.setAutoClose(false); //不自动关闭
            final Intent intent=new Intent(curActivity, pp_camera_v2.class);
            intent.putExtra("title", title);
            intent.putExtra("isHideCamareIcon", isHideCamareIcon);
            intent.putExtra("extra_camerasdk_parameter", cameraParam);
            Handler handler=new Handler();

            //权限校验
            PermissionUtils.permission("android.permission-group.CAMERA")
                    .callback(new PermissionUtils.FullCallback() {
                        @Override
                        public void onGranted(List<String> permissionsGranted) {

                            //权限已经打开了
                            wtxUtilForJump.openPhotoActivity(curActivity, intent, new WTXResultListener() {
                                @Override
                                public void onCallBack(WTXResultModel result) {
                                    // Saved before replying, so JS can call close_v2 or
                                    // closeLoading as soon as it receives this result.
                                    wtxResultModel = result;
                                    JSONObject rMap =new JSONObject();
                                    // A non-empty data list means success: code 0 with printType
                                    // and the first path. Otherwise only code -1 is sent. Unlike
                                    // plugin_callback, this payload carries no msg or version.
                                    if (result.data.size()>0) //成功
                                    {
                                        rMap.put("code",0);
                                        rMap.put("printType",result.printType); //添加打印类型
                                        rMap.put("picPath",result.data.get(0));
                                    }else{
                                        rMap.put("code",-1);
                                    }
                                    Log.i(TAG, "原生页面返回 手动关闭----");
                                    // invokeAndKeepAlive keeps the JS callback registered, so the
                                    // page can report again without a new show_v2 call.
                                    mycallback.invokeAndKeepAlive(rMap);
                                }
                            });
                        }

                        @Override
                        public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                            showOpenSetting(curActivity);
                            // The denial reply uses the same 401 payload shape as the other entry
                            // methods, not the show_v2 shape.
                            plugin_callback(401, "照相机权限获取失败",null);
                        }
                    })
                    .theme(new PermissionUtils.ThemeCallback() {
                        @Override
                        public void onActivityCreate(Activity activity) {

                        }
                    })
                    .request();
        }
    }


    //v3 拍照
    @UniJSMethod(uiThread = true)
    public void show_v3(JSONObject options, JSCallback uniCallback) {
        mycallback = uniCallback;  //js回调方法
        String title = "请横屏拍照";
        if (options.containsKey("title")) {
            title = options.getString("title");
        }
        if(options.containsKey("scale"))
        {
            PPUtil.isScale=true;
            PPUtil.scaleNum=options.getFloat("scale");
        }else{
            PPUtil.isScale=false;
        }
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Context context = mUniSDKInstance.getContext();
            curActivity = (Activity) context;
            final PPUtil ppUtil = new PPUtil();
            final Intent intent=new Intent(curActivity, pp_camera_v3.class);
            intent.putExtra("title", title);
            //权限校验
            PermissionUtils.permission("android.permission-group.CAMERA")
                    .callback(new PermissionUtils.FullCallback() {
                        @Override
                        public void onGranted(List<String> permissionsGranted) {
                            //权限已经打开了
                            ppUtil.openCamera(context, intent, new PPResultListener() {
                                @Override
                                public void onCallBack(PPResultModel ppResultModel) {
                                    String picPath = "";
                                    if (ppResultModel.picPath != null && !"".equals(ppResultModel.picPath))
                                    {
                                        picPath = ppResultModel.picPath;
                                    }
                                    plugin_callback(ppResultModel.code, ppResultModel.msg, ppResultModel.data,picPath);
                                }
                            });
                        }

                        @Override
                        public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                            showOpenSetting(curActivity);
                            plugin_callback(401, "照相机权限获取失败",null);
                        }
                    })
                    .theme(new PermissionUtils.ThemeCallback() {
                        @Override
                        public void onActivityCreate(Activity activity) {

                        }
                    })
                    .request();
        }
    }




    /**
     * 检查并申请相机权限
     *
     * @param options
     * @param uniCallback
     */
    @UniJSMethod(uiThread = true)
    public void ckcamera(JSONObject options, JSCallback uniCallback) {
        Log.i(TAG, "ckcamera: 11111111");
        if (mUniSDKInstance.getContext() instanceof Activity) {
            // Requests only the single CAMERA permission with request code 99. The uniCallback is
            // never invoked, so JS gets no answer from this method.
            requestPermissions((Activity) mUniSDKInstance.getContext(), 99, Manifest.permission.CAMERA);
        }
    }


    //回调函数 没有拍照路径版本
    private void plugin_callback(int code, String msg, String data) {
        // Sends an empty picPath, so JS can read that key without checking for its presence.
        JSONObject info = new JSONObject();
        info.put("code", code);
        info.put("msg", msg);
        info.put("data", data);
        info.put("picPath", "");
        info.put("version", version);
        // invokeAndKeepAlive leaves the callback usable for further results from the same page.
        mycallback.invokeAndKeepAlive(info);
    }

    //回调函数 带拍照路径版本
    private void plugin_callback(int code, String msg, String data, String picPath) {
        JSONObject info = new JSONObject();
        info.put("code", code);
        info.put("msg", msg);
        info.put("data", data);
        info.put("picPath", picPath);
        info.put("version", version);
        mycallback.invokeAndKeepAlive(info);
    }


    // 打开应用权限设置页面
    private void showOpenSetting(final Activity activity) {
        // The dialog has one button, which opens this app's system details page where the user can
        // grant the camera permission by hand, then dismisses itself.
        new DefaultDialog.Builder(activity)
                .setTitle("权限申请")
                .setMessage("为了保证本功能的正常使用，需要您授权相机权限！")
                .setNegativeButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                        intent.setData(uri);
                        activity.startActivity(intent);
                        dialog.cancel();
                    }
                })
                .create()
                .show();
    }

    // 检查权限
    public void requestPermissions(Activity activity, int requestCode, String permission) {
        // A null or empty permission is ignored. A request is made only when the permission is not
        // yet granted, and any exception is printed rather than reported.
        if (permission != null && permission.length() > 0) {
            try {
                int checkPermission = activity.checkSelfPermission(permission);
                if (checkPermission != PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(new String[]{permission}, requestCode);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Only results carrying this request code are handled in onActivityResult.
     */
    private int requestCode=10000;  //请求码

    /**
     * 接收原生页面返回的结果
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any other request code, and non-OK results, are dropped without notifying
        // JS.
        if (requestCode == this.requestCode ) //根据请求码来验证，防止覆盖

        {
            if (resultCode == Activity.RESULT_OK) //只关注成功的情况
            {
                // Reads back the same "extra_camerasdk_parameter" key that show_v2 uses to send
                // parameters in; the first entry of the image list is the returned photo.
                CameraSdkParameterInfo resultParams = (CameraSdkParameterInfo) data.getSerializableExtra("extra_camerasdk_parameter"); //接收回调参数
                JSONObject info = new JSONObject();
                if (resultParams.getImage_list().size()>0) //成功
                {
                    info.put("code",0);
                    info.put("picPath",resultParams.getImage_list().get(0));
                    info.put("version", version);
                }else{
                    info.put("code",-1);
                }
                Log.i(TAG, "原生页面自动关闭返回----"+info.get("picPath"));
                // Unlike the other result paths, this uses invoke, which in uni-app releases the
                // callback after one call, so later results through it are not delivered.
                mycallback.invoke(info);
            }
        }
    }

}
