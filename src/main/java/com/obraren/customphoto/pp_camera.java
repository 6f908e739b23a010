package com.obraren.customphoto;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.obraren.customphoto.util.PPResultModel;
import com.obraren.customphoto.util.PPUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The photo page. Without "imgPath" it takes a photo with the system camera (into
 * "uniappCachePath", or the cache's images folder) and answers it at once; with "imgPath" it
 * shows that image to crop, answers when the crop is confirmed, and ends then only when
 * "isAutoClose" (the default), else when the module closes it. The picture is cut to the
 * PPUtil.scaleNum aspect (width to height) when PPUtil.isScale, saved as JPEG, and its path
 * answered with code 0.
 */
public class pp_camera extends Activity {
    static final int REQUEST_CAMERA = 1;
    private File photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pp_camera);
        ((TextView) findViewById(R.id.pp_title)).setText(getIntent().getStringExtra("title"));
        String imgPath = getIntent().getStringExtra("imgPath");
        if (imgPath != null) {
            Bitmap picture = BitmapFactory.decodeFile(imgPath);
            ((ImageView) findViewById(R.id.pp_image)).setImageBitmap(picture);
            View confirm = findViewById(R.id.pp_confirm);
            confirm.setVisibility(View.VISIBLE);
            confirm.setOnClickListener(v -> {
                answer(save(picture, imagesDir(this)), getString(R.string.pp_crop_done));
                if (getIntent().getBooleanExtra("isAutoClose", true)) {
                    finish();
                }
            });
        } else {
            String dir = getIntent().getStringExtra("uniappCachePath");
            photo = new File(dir != null ? new File(dir) : imagesDir(this), System.currentTimeMillis() + ".jpg");
            startActivityForResult(cameraIntent(this, photo), REQUEST_CAMERA);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        Bitmap taken = resultCode == RESULT_OK ? BitmapFactory.decodeFile(photo.getPath()) : null;
        answer(save(taken, photo.getParentFile()), getString(taken != null ? R.string.pp_photo_done : R.string.pp_cancelled));
        finish();
    }

    /** Answers code 0 with the picture's path, or -1 when there is none. */
    private void answer(String picPath, String msg) {
        PPResultModel result = new PPResultModel();
        result.code = picPath != null ? 0 : -1;
        result.msg = msg;
        result.picPath = picPath;
        result.activity = this;
        PPUtil.answer(result);
    }

    /** The cache's images folder, made when missing. */
    static File imagesDir(Activity page) {
        File dir = new File(page.getExternalCacheDir(), "images");
        dir.mkdirs();
        return dir;
    }

    /** The system camera, writing its photo to file through the app's file provider. */
    static Intent cameraIntent(Activity page, File file) {
        Uri output = FileProvider.getUriForFile(page, page.getPackageName() + ".ppphoto.fileprovider", file);
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, output)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /** The largest centred part of the picture with the aspect scaleNum, when PPUtil.isScale. */
    static Bitmap crop(Bitmap picture) {
        if (!PPUtil.isScale || PPUtil.scaleNum <= 0) {
            return picture;
        }
        int width = picture.getWidth();
        int height = picture.getHeight();
        if (width > height * PPUtil.scaleNum) {
            int cropped = Math.round(height * PPUtil.scaleNum);
            return Bitmap.createBitmap(picture, (width - cropped) / 2, 0, cropped, height);
        }
        int cropped = Math.round(width / PPUtil.scaleNum);
        return Bitmap.createBitmap(picture, 0, (height - cropped) / 2, width, cropped);
    }

    /** Crops the picture and saves it as JPEG in dir; null when there is none or it cannot be written. */
    private static String save(Bitmap picture, File dir) {
        if (picture == null) {
            return null;
        }
        File file = new File(dir, System.currentTimeMillis() + "_pp.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            crop(picture).compress(Bitmap.CompressFormat.JPEG, 95, out);
            return file.getPath();
        } catch (IOException e) {
            return null;
        }
    }
}
