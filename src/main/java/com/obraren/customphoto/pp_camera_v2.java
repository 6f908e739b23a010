/*
 * Builds the page in onCreate, wiring the take, pick and two print buttons. Camera and gallery
 * results come back through onActivityResult, which hands a file to show. show records that file's
 * path in picture, the one piece of state that choose reads. photo carries the camera's target
 * file from the button's click to its result. The EventBus registration made in onCreate is undone
 * in onDestroy, so both subscriber methods run on the main thread only while the page lives.
 */
package com.obraren.customphoto;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.muzhi.camerasdk.message.PpphotoBusEvent;
import com.muzhi.camerasdk.message.PrinterStatusEvent;
import com.muzhi.camerasdk.model.CameraSdkParameterInfo;
import com.muzhi.camerasdk.model.Result.WTXResultModel;
import com.muzhi.camerasdk.model.Result.WTXUtilForJump;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The photo page of show_v2: the user picks one picture (or takes one, unless the camera button
 * is hidden) and chooses how it is printed. The choice is answered with the picture's path and
 * the print type while the page shows a loading state until closeLoading. The page ends on close,
 * or on a "close" PpphotoBusEvent; it shows each PrinterStatusEvent's status. When its parameter
 * asks for auto close, it ends at once with the picture in its result instead.
 */
public class pp_camera_v2 extends Activity {
    static final int REQUEST_PICK = 2;
    private CameraSdkParameterInfo parameter;
    private File photo;
    private String picture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pp_camera_v2);
        ((TextView) findViewById(R.id.pp_title)).setText(getIntent().getStringExtra("title"));
        // A missing parameter falls back to a fresh CameraSdkParameterInfo, so choose can call
        // isAutoClose without a null check.
        parameter = (CameraSdkParameterInfo) getIntent().getSerializableExtra("extra_camerasdk_parameter");
        if (parameter == null) {
            parameter = new CameraSdkParameterInfo();
        }
        View camera = findViewById(R.id.pp_take);
        // The extra defaults to true, so the take button is hidden unless the caller passes false.
        camera.setVisibility(getIntent().getBooleanExtra("isHideCamareIcon", true) ? View.GONE : View.VISIBLE);
        camera.setOnClickListener(v -> {
            // Each click makes a new millisecond-named file, and the field keeps it for
            // onActivityResult to show.
            photo = new File(pp_camera.imagesDir(this), System.currentTimeMillis() + ".jpg");
            // This reuses pp_camera's request code, which is the value onActivityResult tests for.
            startActivityForResult(pp_camera.cameraIntent(this, photo), pp_camera.REQUEST_CAMERA);
        });
        findViewById(R.id.pp_pick).setOnClickListener(v ->
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK));
        findViewById(R.id.pp_print_image).setOnClickListener(v -> choose("image"));
        findViewById(R.id.pp_print_text).setOnClickListener(v -> choose("text"));
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or picker leaves the current picture unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == pp_camera.REQUEST_CAMERA) {
            show(photo);
        } else if (requestCode == REQUEST_PICK && data != null && data.getData() != null) {
            // The picked content is copied into the cache's images folder, so the answer holds a
            // file path rather than a content URI.
            File copy = new File(pp_camera.imagesDir(this), System.currentTimeMillis() + ".jpg");
            try (InputStream in = getContentResolver().openInputStream(data.getData()); OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                // The loop copies up to 8192 bytes at a time and stops once read returns -1 at the
                // end of the stream.
                for (int read; (read = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, read);
                }
                show(copy);
            } catch (IOException e) {
                status(getString(R.string.pp_pick_failed));
            }
        }
    }

    private void show(File file) {
        // A missing or empty file has length 0, for example when the camera wrote nothing. Such a
        // file is ignored and the previous picture is kept.
        if (file.length() > 0) {
            picture = file.getPath();
            ((ImageView) findViewById(R.id.pp_image)).setImageBitmap(BitmapFactory.decodeFile(picture));
        }
    }

    private void choose(String printType) {
        if (picture == null) {
            status(getString(R.string.pp_pick_first));
            return;
        }
        ArrayList<String> pictures = new ArrayList<>();
        pictures.add(picture);
        // With auto close, the picture goes back in the parameter as the activity result, and no
        // WTX answer is sent.
        if (parameter.isAutoClose()) {
            parameter.setImage_list(pictures);
            setResult(RESULT_OK, new Intent().putExtra("extra_camerasdk_parameter", parameter));
            finish();
            return;
        }
        findViewById(R.id.pp_loading).setVisibility(View.VISIBLE);
        // The answer carries this page's finish and an action that hides the loading view, so the
        // receiver can close the page or end the loading state.
        WTXUtilForJump.answer(new WTXResultModel(pictures, printType, this::finish,
                () -> findViewById(R.id.pp_loading).setVisibility(View.GONE)));
    }

    private void status(String text) {
        ((TextView) findViewById(R.id.pp_status)).setText(text);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPpphotoBusEvent(PpphotoBusEvent event) {
        // Any other message is ignored.
        if ("close".equals(event.getMessage())) {
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPrinterStatusEvent(PrinterStatusEvent event) {
        status(event.getStatus());
    }
}
