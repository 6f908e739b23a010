/*
 * Exercises the PP-PHOTO module as its hook registers it, with Robolectric playing the camera, the
 * image picker and the permission screen. Each job starts a page from the host's activity. The
 * tests take that started intent, build the page from it, and then click its views or hand it a
 * camera or picker result. They read the picture path the module answers and decode it to check
 * its size. Calls such as close, closeLoading and alterStatus act on a page already on screen, so
 * they come only after that page is built. PermissionUtils is tested through its own asking page
 * and callbacks.
 */
package com.obraren.customphoto;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;
import com.muzhi.camerasdk.model.CameraSdkParameterInfo;
import com.obraren.customphoto.util.PermissionUtils;
import com.xxx.xyz.TestHost;
import com.xxx.xyz.TestHost.Answers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The PP-PHOTO jobs, with the module as its hook registers it; the tests answer the camera and the picker. */
@RunWith(RobolectricTestRunner.class)
public class PPPHOTOModuleTest {
    /**
     * The helpers read the pages the module starts from host.activity.
     */
    private TestHost host;
    private PPPHOTOModule module;
    private Application app;
    /**
     * Collects each answer the module sends back; the tests read the latest through last().
     */
    private final Answers answers = new Answers();

    @Before
    public void start() throws Exception {
        // TestHost is built from the hook class, and the module is then looked up by the name it
        // registers.
        host = new TestHost("com.obraren.customphoto.PPPHOTOProxy");
        module = host.module("PP-PHOTO");
        app = RuntimeEnvironment.getApplication();
        // the file provider keeps the storage roots it first saw, and each test has its own
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    private void grantCamera() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    /** The page the module started from the host's activity, created and shown. */
    private <T extends Activity> T page(Class<T> type, boolean forResult) {
        return pageController(type, forResult).get();
    }

    private <T extends Activity> ActivityController<T> pageController(Class<T> type, boolean forResult) {
        ShadowActivity hostActivity = shadowOf(host.activity);
        // A page opened for a result sits in a different queue of the shadow than one started
        // plainly, so the caller says which to read. Reading the wrong queue gives null and the
        // test fails here.
        Intent intent = forResult ? hostActivity.getNextStartedActivityForResult().intent : hostActivity.getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs the page through create, start, resume and visible, so its views exist for
        // findViewById.
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static Bitmap picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // One solid colour is enough, because the tests check only the decoded size.
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        return bitmap;
    }

    private String pictureFile(int width, int height) throws Exception {
        // Every call writes the same file, so a later picture replaces the earlier one.
        File file = new File(host.activity.getExternalCacheDir(), "given.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture(width, height).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file.getPath();
    }

    /** Plays the camera the page started: writes a photo where it asked and answers OK. */
    private void takePhoto(Activity page, int width, int height) throws Exception {
        // The page itself starts the camera for a result, so its own shadow holds that request.
        answerCamera(shadowOf(page).getNextStartedActivityForResult(), page, width, height);
    }

    /** Plays a camera started earlier, answering the page now on screen. */
    private void answerCamera(ShadowActivity.IntentForResult camera, Activity page, int width, int height) throws Exception {
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The page chose where the photo goes through EXTRA_OUTPUT, and the photo is written there
        // through the content resolver, as a camera app does with that URI.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = page.getContentResolver().openOutputStream(output)) {
            picture(width, height).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The result carries no data intent, so the page can find the photo only at the output it
        // asked for.
        shadowOf(page).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    private static String size(String path) {
        // decodeFile gives null for a missing or unreadable file, which fails here with a
        // NullPointerException.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Test
    public void showTakesAPhotoAndAnswersItsPathCutToTheScale() throws Exception {
        grantCamera();
        // scale is width over height here: a 400x300 photo is cut to 400 / 1.5 = 266.7 high, which
        // the test expects as 267.
        module.show(JSONObject.parseObject("{title:'横拍', scale:1.5}"), answers);
        pp_camera page = page(pp_camera.class, false);
        assertEquals("横拍", ((TextView) page.findViewById(R.id.pp_title)).getText().toString());
        // The page is told where to save through the uniappCachePath extra, and the answered path
        // must lie under it.
        assertTrue(page.getIntent().getStringExtra("uniappCachePath").endsWith("/images/"));
        takePhoto(page, 400, 300);
        JSONObject answer = answers.last();
        assertEquals(0, answer.getIntValue("code"));
        assertEquals("400x267", size(answer.getString("picPath")));
        assertTrue(answer.getString("picPath").startsWith(page.getIntent().getStringExtra("uniappCachePath")));
        // show finishes its page once the photo is answered.
        assertTrue(page.isFinishing());

        // the phone is turned to landscape, as the title asks, while the camera is open
        module.show(JSONObject.parseObject("{}"), answers);
        ActivityController<pp_camera> turned = pageController(pp_camera.class, false);
        // The camera request is taken from the instance that started it, before the configuration
        // change can replace that instance.
        ShadowActivity.IntentForResult camera = shadowOf(turned.get()).getNextStartedActivityForResult();
        Configuration landscape = new Configuration(turned.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        TestHost.runFor(20); // a moment later
        turned.configurationChange(landscape);
        // The result goes to whichever page the controller holds after the change. With no scale
        // given, the whole 400x300 photo is expected back.
        answerCamera(camera, turned.get(), 400, 300);
        assertEquals(0, answers.last().getIntValue("code"));
        assertEquals("400x300", size(answers.last().getString("picPath")));
    }

    @Test
    public void imgCropperAnswersTheCropAndStaysOpenUntilClosedUnlessAutoClose() throws Exception {
        grantCamera();
        String given = pictureFile(300, 300);
        // scale 0.5 on a 300x300 picture keeps the height and cuts the width to 300 × 0.5 = 150.
        // isAutoClose false keeps the page open after the answer.
        module.imgCropper(JSONObject.parseObject("{imgPath:'" + given + "', isAutoClose:false, scale:0.5}"), answers);
        pp_camera page = page(pp_camera.class, false);
        // The cropper starts no camera; confirming answers the given picture cut to scale.
        page.findViewById(R.id.pp_confirm).performClick();
        assertEquals(0, answers.last().getIntValue("code"));
        assertEquals("150x300", size(answers.last().getString("picPath")));
        assertFalse(page.isFinishing());
        // close ends the page that stayed open.
        module.close();
        assertTrue(page.isFinishing());

        // Without isAutoClose or scale, the picture comes back whole and the page finishes on
        // confirm.
        module.imgCropper(JSONObject.parseObject("{imgPath:'" + given + "'}"), answers);
        pp_camera closing = page(pp_camera.class, false);
        closing.findViewById(R.id.pp_confirm).performClick();
        assertEquals("300x300", size(answers.last().getString("picPath")));
        assertTrue(closing.isFinishing());
    }

    @Test
    public void showV3TakesAPhotoWithItsTitle() throws Exception {
        grantCamera();
        // show_v3 opens its own page class, started plainly like show's page.
        module.show_v3(JSONObject.parseObject("{title:'v3'}"), answers);
        pp_camera_v3 page = page(pp_camera_v3.class, false);
        assertEquals("v3", ((TextView) page.findViewById(R.id.pp_title)).getText().toString());
        takePhoto(page, 320, 240);
        assertEquals(0, answers.last().getIntValue("code"));
        assertEquals("320x240", size(answers.last().getString("picPath")));
    }

    @Test
    public void showV2AnswersThePickedPictureAndPrintTypeThenLoadingStatusAndClose() throws Exception {
        grantCamera();
        // show_v2 opens its page for a result, and isHideCamareIcon false shows the camera button.
        module.show_v2(JSONObject.parseObject("{title:'选图', isHideCamareIcon:false}"), answers);
        pp_camera_v2 page = page(pp_camera_v2.class, true);
        assertEquals(View.VISIBLE, page.findViewById(R.id.pp_take).getVisibility());
        // Printing before any picture is chosen answers nothing.
        page.findViewById(R.id.pp_print_text).performClick();
        assertTrue(answers.values.isEmpty());
        page.findViewById(R.id.pp_pick).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        // The picked picture comes back as the data URI of the picker's result.
        shadowOf(page).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(pictureFile(200, 100)))));
        page.findViewById(R.id.pp_print_text).performClick();
        JSONObject answer = answers.last();
        assertEquals(0, answer.getIntValue("code"));
        // printType names the button pressed: pp_print_text gives text and pp_print_image gives
        // image.
        assertEquals("text", answer.getString("printType"));
        assertEquals("200x100", size(answer.getString("picPath")));
        // The loading view stays visible after the answer until the module's closeLoading hides
        // it.
        assertEquals(View.VISIBLE, page.findViewById(R.id.pp_loading).getVisibility());
        module.closeLoading();
        assertEquals(View.GONE, page.findViewById(R.id.pp_loading).getVisibility());
        // alterStatus writes its text into the page's status view.
        module.alterStatus("打印中");
        assertEquals("打印中", ((TextView) page.findViewById(R.id.pp_status)).getText().toString());
        module.close_v2();
        assertTrue(page.isFinishing());
    }

    @Test
    public void showV2TakesAPhotoWithItsCameraButtonAndClosePpphotoEndsIt() throws Exception {
        grantCamera();
        // With no options the camera button is hidden. A second page is then opened with the
        // button shown, and both stay open until close_ppphoto.
        module.show_v2(JSONObject.parseObject("{}"), answers);
        pp_camera_v2 hidden = page(pp_camera_v2.class, true);
        assertEquals(View.GONE, hidden.findViewById(R.id.pp_take).getVisibility());
        module.show_v2(JSONObject.parseObject("{isHideCamareIcon:false}"), answers);
        pp_camera_v2 page = page(pp_camera_v2.class, true);
        page.findViewById(R.id.pp_take).performClick();
        // The pp_take click makes the page start the camera, which takePhoto then answers.
        takePhoto(page, 160, 120);
        page.findViewById(R.id.pp_print_image).performClick();
        assertEquals("image", answers.last().getString("printType"));
        assertEquals("160x120", size(answers.last().getString("picPath")));
        module.close_ppphoto();
        // close_ppphoto finishes both v2 pages, the one with the hidden button included.
        assertTrue(page.isFinishing() && hidden.isFinishing());
    }

    @Test
    public void anAutoClosedPageAnswersThroughOnActivityResult() throws Exception {
        CameraSdkParameterInfo parameter = new CameraSdkParameterInfo();
        // autoClose is set on the parameter the page reads from extra_camerasdk_parameter. The
        // page is built from this intent rather than from the one show_v2 started.
        parameter.setAutoClose(true);
        grantCamera();
        // show_v2 is still called so the module holds a callback to answer; the page it started is
        // left unbuilt.
        module.show_v2(JSONObject.parseObject("{}"), answers);
        pp_camera_v2 page = Robolectric.buildActivity(pp_camera_v2.class, new Intent(app, pp_camera_v2.class).putExtra("extra_camerasdk_parameter", parameter)).setup().get();
        page.findViewById(R.id.pp_pick).performClick();
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(pictureFile(90, 60)))));
        page.findViewById(R.id.pp_print_image).performClick();
        // An auto-closed page finishes itself on print and sets RESULT_OK with a result intent for
        // the activity that opened it.
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // The test hands that result to the module with request code 10000, and the module answers
        // the picture from it.
        module.onActivityResult(10000, Activity.RESULT_OK, shadowOf(page).getResultIntent());
        assertEquals(0, answers.last().getIntValue("code"));
        assertEquals("90x60", size(answers.last().getString("picPath")));

        // A result whose parameter holds no picture answers code -1.
        module.onActivityResult(10000, Activity.RESULT_OK, new Intent().putExtra("extra_camerasdk_parameter", new CameraSdkParameterInfo()));
        assertEquals(-1, answers.last().getIntValue("code"));
        int answered = answers.values.size();
        // Any other request code is ignored, so no answer is added.
        module.onActivityResult(99, Activity.RESULT_OK, null);
        assertEquals(answered, answers.values.size());
    }

    @Test
    public void aDeniedCameraAnswers401AndOffersTheAppsSettings() throws Exception {
        // Without the camera permission, show first opens PermissionUtils' asking page instead of
        // its own page.
        module.show(JSONObject.parseObject("{}"), answers);
        PermissionUtils.PermissionActivity asking = askingPage();
        // The test plays the system's answer: request code 1, camera denied.
        asking.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(asking.isFinishing());
        // The denial answers 401 and finishes the asking page, and a dialog then offers the app's
        // settings.
        assertEquals(401, answers.last().getIntValue("code"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // The negative button leads to the app's details settings, and the loop runs 10 ms so that
        // page can be started.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.runFor(10);
        Intent settings = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.xxx.xyz", settings.getDataString());

        module.show_v3(JSONObject.parseObject("{}"), answers);
        asking = askingPage();
        grantCamera();
        // Once the permission is granted, show_v3 goes on to open its page.
        asking.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        page(pp_camera_v3.class, false);
    }

    private PermissionUtils.PermissionActivity askingPage() {
        // The asking page is started from the application, not from host.activity.
        Intent asking = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionUtils.PermissionActivity.class.getName(), asking.getComponent().getClassName());
        PermissionUtils.PermissionActivity page = Robolectric.buildActivity(PermissionUtils.PermissionActivity.class, asking).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // the system's permission screen, which the test plays
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(page).getNextStartedActivity().getAction());
        return page;
    }

    @Test
    public void permissionGroupsExpandAndAnswersRouteByWhatWasGranted() {
        // Each callback appends one line, so the order of entries shows which callback ran and
        // when.
        ArrayList<String> routed = new ArrayList<>();
        PermissionUtils.FullCallback callback = new PermissionUtils.FullCallback() {
            @Override
            public void onGranted(java.util.List<String> permissionsGranted) {
                routed.add("granted " + permissionsGranted);
            }

            @Override
            public void onDenied(java.util.List<String> permissionsDeniedForever, java.util.List<String> permissionsDenied) {
                routed.add("denied " + permissionsDeniedForever + " " + permissionsDenied);
            }
        };
        grantCamera();
        // A permission group name expands to its members. With the camera already granted,
        // onGranted runs before request returns.
        PermissionUtils.permission("android.permission-group.CAMERA").callback(callback).request();
        assertEquals("granted [android.permission.CAMERA]", routed.get(0));
        PermissionUtils.permission(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).callback(callback).request();
        PermissionUtils.PermissionActivity asking = Robolectric.buildActivity(PermissionUtils.PermissionActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Camera granted and audio denied: this mixed answer reaches onDenied as the second entry,
        // with RECORD_AUDIO in both lists.
        asking.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("denied [android.permission.RECORD_AUDIO] [android.permission.RECORD_AUDIO]", routed.get(1));
    }

    @Test
    public void ckcameraAsksForTheCameraPermission() {
        // ckcamera asks on the host activity itself with request code 99, not through the asking
        // page.
        module.ckcamera(new JSONObject(), answers);
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(99, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
    }
}
