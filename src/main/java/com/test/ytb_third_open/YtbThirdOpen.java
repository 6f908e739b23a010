/*
 * Exposes uni-app JavaScript methods that turn a URI string into a path on the device's file
 * system and send it back through a JSON callback. getFilePath parses the string and passes it to
 * getFileFromUri. That method returns file URIs and URIs without a scheme as a File directly, and
 * passes content URIs to getFileFromContentUri. For a content URI, getFromContentUri reads the
 * display name, and getPathFromInputStreamUri streams the content into a copy that
 * createTemporalFileFrom makes in the external cache directory. Every callback carries the code,
 * flag, msg and version fields, with code 0 on success and -1 when no file was obtained.
 */
package com.test.ytb_third_open;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;

public class YtbThirdOpen extends UniModule {

    private String TAG = "YtbThirdOpen";
    /**
     * Sent as the version field in every callback payload, success and error alike.
     */
    private String version = "20211112"; //版本号


    /**
     * 初始化
     *
     * @param options
     * @param uniJSCallback
     */
    @UniJSMethod(uiThread = false)
    public void init(JSONObject options, UniJSCallback uniJSCallback) {

        // Does no setup; it only answers with the success shape, code 0, and the version.
        JSONObject ret = new JSONObject();
        ret.put("code", 0);
        ret.put("flag", 0);
        ret.put("msg", "ok");
        ret.put("version", version);

        uniJSCallback.invoke(ret);
    }

    /**
     * Runs off the UI thread because a content URI is copied in full before the callback fires.
     * The result has file_path only on success; on failure code is -1 and there is no path field.
     */
    @UniJSMethod(uiThread = false)
    public void getFilePath(JSONObject options, UniJSCallback uniJSCallback) throws IOException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {

        String fileUri = options.getString("path");
        Log.i(TAG, "getFilePath: " + fileUri);
        Context context = mUniSDKInstance.getContext();

        Uri uri = Uri.parse(fileUri);

        // For a content URI the returned File is a fresh copy in the external cache, not the
        // source, so file_path points at the copy.
        File file = getFileFromUri(uri, context);
        if (file == null) {
            JSONObject err = new JSONObject();
            err.put("code", -1);
            err.put("flag", 0);
            err.put("msg", "文件获取失败");
            err.put("version", version);
            uniJSCallback.invoke(err);
            return;
        }

        Log.i(TAG, "getFilePath: " + file.getAbsolutePath());

        JSONObject ret = new JSONObject();
        ret.put("code", 0);
        ret.put("flag", 0);
        ret.put("file_path", file.getAbsolutePath());
        ret.put("msg", "ok");
        ret.put("version", version);

        uniJSCallback.invoke(ret);

    }


    /**
     * @param uri     The URI to be parsed
     * @param context the activity context which is calling this method
     */
    public File getFileFromUri(Uri uri, Context context) {

        // Only the content and file schemes give a File; any other scheme, such as http, falls out
        // of the switch to the final null. For example, "/sdcard/a.txt" parses with no scheme, and
        // uri.getPath() returns "/sdcard/a.txt".
        if (Objects.nonNull(uri)) {

            // a plain path has no scheme and is read as a file
            switch (uri.getScheme() == null ? "file" : uri.getScheme()) {
                case "content":
                    return getFileFromContentUri(uri, context);
                case "file":
                    return new File(uri.getPath());
            }

        } else {
            return null;
        }
        return null;
    }

    /**
     * Copies the content behind the URI into the external cache directory,
     * named after its display name, and returns the copy.
     *
     * @param contentUri the content URI to resolve
     * @param context    the activity context which is calling this method
     */
    private File getFileFromContentUri(Uri contentUri, Context context) {
        File ret = null;
        String filePath;
        if (Objects.nonNull(contentUri)) {

            // DISPLAY_NAME supplies the name given to the cached copy.
            String[] filePathColumn = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };
            Cursor cursor = context.getContentResolver().query(contentUri, filePathColumn, null, null, null);

            if (Objects.nonNull(cursor)) {
                // moveToFirst is false on an empty result; the name is then left null, and the
                // DATA read throws and is caught.
                boolean hasRow = cursor.moveToFirst();

                try {
                    int index = cursor.getColumnIndex(filePathColumn[0]);
                    filePath = cursor.getString(index);
                } catch (Exception ex) {
                    filePath = null;
                }
                int filenameIndex = cursor.getColumnIndex(filePathColumn[1]);
                // getColumnIndex gives -1 when the provider lacks the column, so both the row
                // check and the index check come before getString.
                String fileName = hasRow && filenameIndex >= 0 ? cursor.getString(filenameIndex) : null;


                cursor.close();

                // The copy is made from the content stream whatever the DATA column held, so the
                // result does not depend on a real path being exposed.
                filePath = getPathFromInputStreamUri(context, contentUri, fileName);
                if (!TextUtils.isEmpty(filePath)) {
                    ret = new File(filePath);
                }

            }
        }
        return ret;
    }

    public String getPathFromInputStreamUri(Context context, Uri uri, String filename) {
        InputStream inputStream = null;
        String filepath = null;

        // Without an authority nothing is opened and null is returned.
        if (uri.getAuthority() != null) {
            try {
                inputStream = context.getContentResolver().openInputStream(uri); // context needed
                File file = createTemporalFileFrom(context, inputStream, filename);
                filepath = file.getPath();
            } catch (Exception e) {
                Log.i(TAG, "getPathFromInputStreamUri: ", e);
            } finally {
                // The stream is closed here in every case because createTemporalFileFrom only
                // reads it.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception e) {
                    Log.i(TAG, "getPathFromInputStreamUri: ", e);
                }
            }
        }
        return filepath;
    }

    /**
     * Returns null only when the stream is null. Otherwise it writes the whole stream to a cache
     * file and returns that file, throwing IOException when a read or write fails.
     */
    private static File createTemporalFileFrom(Context context, InputStream inputStream, String fileName) throws IOException {
        File targetFile = null;

        if (inputStream != null) {
            int read;
            byte[] buffer = new byte[8 * 1024];

            // only the last path segment is used so the copy stays inside the cache directory
            targetFile = new File(context.getExternalCacheDir(), new File(fileName).getName());
            // An earlier copy with the same name is removed, so sharing a second file with that
            // name replaces the first one's content.
            if (targetFile.exists()) {
                targetFile.delete();
            }
            OutputStream outputStream = new FileOutputStream(targetFile);

            // Copies in 8 KB chunks; read returns -1 at the end of the stream, and each pass
            // writes only the count of bytes actually read.
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }

            outputStream.flush();

            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return targetFile;
    }


    /**
     * Uses reflection on FileProvider. It takes the first nested class as the path strategy type
     * and calls the private static getPathStrategy for the URI's authority. It then calls
     * getFileForUri on that strategy to map the URI to a File, which is only logged, and returns
     * an empty string. This depends on FileProvider's private member names and on the order of
     * getDeclaredClasses, which Java does not specify.
     */
    public String getFPUriToPath_1(String mUri) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Uri fileUri = Uri.parse(mUri);

        Class<?> pathStrategyClass = FileProvider.class.getDeclaredClasses()[0];
        Log.i(TAG, "getFPUriToPath_1: " + pathStrategyClass.getName());

        Log.i(TAG, "getFPUriToPath_1: " + FileProvider.class.getDeclaredClasses().length);
        Method getPathStrategy = FileProvider.class.getDeclaredMethod("getPathStrategy",Context.class,String.class);
        getPathStrategy.setAccessible(true);
        Object pathStrategy = getPathStrategy.invoke(null, this.mWXSDKInstance.getContext(), fileUri.getAuthority());

        Method getFileForUri = pathStrategyClass.getDeclaredMethod("getFileForUri", Uri.class);
        getFileForUri.setAccessible(true);
        File file = (File) getFileForUri.invoke(pathStrategy, fileUri);
        Log.i(TAG, "share: file path:" + file.getAbsolutePath());
        return "";
    }


    /**
     * Lists every installed package with its content providers and logs each authority, breaking
     * the inner loop at the first one equal to the URI's authority. The outer loop keeps going,
     * and the result is an empty string in every case. Any exception is printed and swallowed, for
     * example from a URI with no authority, where equals is called on null.
     */
    public String getFPUriToPath(String mUri) {
        try {
            Context ctx = mUniSDKInstance.getContext();

            Uri fileUri = Uri.parse(mUri);
            Log.i(TAG, "getFPUriToPath: " + mUri);
            // GET_PROVIDERS is what fills PackageInfo.providers; on newer Android versions,
            // package visibility rules can limit which packages appear.
            List<PackageInfo> packageInfoList = ctx.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
            if (packageInfoList != null) {
                Log.i(TAG, "getFPUriToPath: 2");
                for (PackageInfo packageInfo : packageInfoList) {
                    Log.i(TAG, "getFPUriToPath: 3" + packageInfo.packageName);
                    ProviderInfo[] providers = packageInfo.providers;
                    if (providers != null) {
                        Log.i(TAG, "getFPUriToPath: 3 providers.length" + providers.length);
                    } else {
                        Log.i(TAG, "getFPUriToPath: 3 providers is null");
                    }
                    if (providers != null) {
                        for (ProviderInfo provider : providers) {
                            Log.i(TAG, "getFPUriToPath: 5" + provider.authority);
                            Log.i(TAG, "getFPUriToPath: 5_1" + fileUri.getAuthority());
                            Log.i(TAG, "getFPUriToPath: 5_2" + provider.authority);
                            if (fileUri.getAuthority().equals(provider.authority)) {
                                Log.i(TAG, "getFPUriToPath: 11111111111111");
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";

    }

}
