/*
 * An activity that receives a file opened or shared from another app, copies it into the external
 * cache, then starts the uni-app main page with the copy's path. onCreate takes the URI from the
 * data of a VIEW intent or the EXTRA_STREAM of a SEND intent. getFileFromUri sends content URIs
 * through a display-name query and a stream copy, and sends file URIs through copyFile. The main
 * page receives third_file_local_path, which is empty when nothing was copied, and data_string,
 * the raw intent data or empty. The activity finishes right after starting it.
 */
package com.test.ytb_third_open;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import io.dcloud.PandoraEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

public class YtbThirdOpenActive extends Activity {
    String TAG = "FILEPROVIDER";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //自定启动页面样式
        super.onCreate(savedInstanceState);
        // Paints the window with the app's black drawable while the file is being copied.
        Drawable drawable = ContextCompat.getDrawable(getBaseContext(), R.drawable.ytb_blackcolor);
        getWindow().setBackgroundDrawable(drawable);

        Intent loadIntent = getIntent();
        String action = loadIntent.getAction();
        String data_string = "";
        // getDataString is null when the intent has no data, which leaves data_string empty.
        if (loadIntent.getDataString() != null) {
            data_string = loadIntent.getDataString();
        }


        Uri uri_file_data = null;
        if (Intent.ACTION_VIEW.equals(action)) {
            Log.i(TAG, "ACTION_VIEW");
            uri_file_data = getIntent().getData();
        }

        if (Intent.ACTION_SEND.equals(action)) {
            Log.i(TAG, "ACTION_SEND");
            // SEND carries the URI as a parcelable extra rather than as data; for any other action
            // uri_file_data stays null and no copy is attempted.
            uri_file_data = loadIntent.getParcelableExtra(Intent.EXTRA_STREAM);
        }

        String local_file_path = "";
        if (uri_file_data != null) {
            // The copy runs on the main thread and finishes before the next activity is started.
            File local_file_obj = getFileFromUri(uri_file_data, getBaseContext());
            if(local_file_obj!=null){
                local_file_path = local_file_obj.getAbsolutePath();
            }

        }


        //加载主页
        Intent intent = new Intent(this, PandoraEntry.class);
        // local_file_path stays empty when the URI was missing or unsupported, or when the copy
        // failed.
        intent.putExtra("third_file_local_path", local_file_path);
        intent.putExtra("data_string", data_string);
        startActivity(intent);
        // Finishing removes this activity from the back stack, so pressing back does not return to
        // it.
        finish();
    }

    public File getFileFromUri(Uri uri, Context context) {

        if (Objects.nonNull(uri)) {

            // Unlike the module's version, a file URI is copied into the cache rather than
            // returned as is.
            switch (uri.getScheme()) {
                case "content":
                    return getFileFromContentUri(uri, context);
                case "file":
                    return copyFile(uri, context);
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

            // Same lookup as in the module: the display name names the cache copy, and a null name
            // makes the copy fail so null is returned.
            String[] filePathColumn = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };
            Cursor cursor = context.getContentResolver().query(contentUri, filePathColumn, null, null, null);

            if (Objects.nonNull(cursor)) {
                boolean hasRow = cursor.moveToFirst();

                try {
                    int index = cursor.getColumnIndex(filePathColumn[0]);
                    filePath = cursor.getString(index);
                } catch (Exception ex) {
                    filePath = null;
                }
                int filenameIndex = cursor.getColumnIndex(filePathColumn[1]);
                String fileName = hasRow && filenameIndex >= 0 ? cursor.getString(filenameIndex) : null;


                cursor.close();

                filePath = getPathFromInputStreamUri(context, contentUri, fileName);
                if (!TextUtils.isEmpty(filePath)) {
                    ret = new File(filePath);
                }

            }
        }
        return ret;
    }

    /**
     * Copies a readable regular file into the external cache under its last path segment and
     * returns the copy. Any exception is printed and gives null, including the one thrown when
     * getFileRealNameFromUri returns null and new File gets a null child.
     */
    public File copyFile(Uri uri, Context context) {
        try {
            String fileUri = uri.getPath();
            String fileName = getFileRealNameFromUri(fileUri);
            Log.i(TAG, fileUri);
            Log.i(TAG, "copyFile: fileName:" + fileName);
            File targetFile = new File(context.getExternalCacheDir(), fileName);
            File sourceFile = new File(fileUri);
            // A file URI that points into this app's private data directory is refused rather than
            // copied out to external storage.
            if (isInsideAppDataDir(sourceFile, context)) {
                Log.i(TAG, "copyFile: path inside app data directory is not copied");
                return null;
            }
            // Missing files, directories and unreadable files give null without creating the
            // target.
            if (sourceFile.exists() && sourceFile.isFile() && sourceFile.canRead()) {
                FileInputStream in = new FileInputStream(fileUri);
                FileOutputStream out = new FileOutputStream(targetFile);
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                out.flush();
                out.close();
                return targetFile;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Compares canonical paths, which resolve symbolic links and ".." segments. It appends the
     * separator so that "/data/user/0/app2/x" is not taken as inside "/data/user/0/app". An
     * IOException from canonicalization reaches copyFile's catch and gives null.
     */
    private boolean isInsideAppDataDir(File file, Context context) throws IOException {
        String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
    }

    /**
     * Returns the text after the last slash only when a dot comes after it. For example,
     * "/sdcard/Download/report.pdf" gives "report.pdf", while "/sdcard/v1.2/notes" (dot before the
     * slash) and "/sdcard/notes" (no dot) give null.
     */
    public String getFileRealNameFromUri(String fileUri) {
        int lastIndexOfSlash = fileUri.lastIndexOf("/");
        int lastIndexOfPoint = fileUri.lastIndexOf(".");
        if (lastIndexOfSlash != -1 && lastIndexOfPoint != -1 && lastIndexOfSlash < lastIndexOfPoint) {
            return fileUri.substring(lastIndexOfSlash + 1);
        }
        return null;
    }

    public String getPathFromInputStreamUri(Context context, Uri uri, String filename) {
        InputStream inputStream = null;
        String filepath = null;

        // Without an authority nothing is opened; any failure in the copy is logged and leaves the
        // result null.
        if (uri.getAuthority() != null) {
            try {
                inputStream = context.getContentResolver().openInputStream(uri); // context needed
                File file = createTemporalFileFrom(context, inputStream, filename);
                filepath = file.getPath();
            } catch (Exception e) {
                Log.i(TAG, "getPathFromInputStreamUri: ", e);
            } finally {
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
     * Same cache copy as in the module: an earlier file with the same name is deleted and
     * replaced, and only the last segment of the name is used.
     */
    private static File createTemporalFileFrom(Context context, InputStream inputStream, String fileName) throws IOException {
        File targetFile = null;

        if (inputStream != null) {
            int read;
            byte[] buffer = new byte[8 * 1024];

            // only the last path segment is used so the copy stays inside the cache directory
            targetFile = new File(context.getExternalCacheDir(), new File(fileName).getName());
            if (targetFile.exists()) {
                targetFile.delete();
            }
            OutputStream outputStream = new FileOutputStream(targetFile);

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

}
