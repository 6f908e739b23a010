package com.obraren.customphoto.util;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions: permission(...).callback(...).theme(...).request(). Held
 * permissions answer onGranted at once; otherwise a see-through page asks the user for the
 * missing ones and answers onGranted when all are given, else onDenied with those refused for good
 * (no rationale is to be shown any more) and all refused.
 */
public class PermissionUtils {
    private static final String CAMERA_GROUP = "android.permission-group.CAMERA";
    private static final int REQUEST_CODE = 1;
    /** The request that the permission page serves. */
    private static PermissionUtils requesting;

    private final List<String> permissions = new ArrayList<>();
    private FullCallback callback;
    private ThemeCallback theme;

    public interface FullCallback {
        void onGranted(List<String> permissionsGranted);

        void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied);
    }

    public interface ThemeCallback {
        /** Called as the permission page is created, before it shows, to theme it. */
        void onActivityCreate(Activity activity);
    }

    /** Permissions, or the camera group, which stands for the camera permission. */
    public static PermissionUtils permission(String... permissions) {
        PermissionUtils request = new PermissionUtils();
        for (String permission : permissions) {
            request.permissions.add(CAMERA_GROUP.equals(permission) ? Manifest.permission.CAMERA : permission);
        }
        return request;
    }

    public PermissionUtils callback(FullCallback callback) {
        this.callback = callback;
        return this;
    }

    public PermissionUtils theme(ThemeCallback theme) {
        this.theme = theme;
        return this;
    }

    public void request() {
        Application app = application();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(app, permission) != PackageManager.PERMISSION_GRANTED) {
                requesting = this;
                app.startActivity(new Intent(app, PermissionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            }
        }
        callback.onGranted(new ArrayList<>(permissions));
    }

    private static Application application() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no application to ask permissions in", e);
        }
    }

    /** The see-through page that asks the user, then answers the request's callback and ends. */
    public static class PermissionActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
        private PermissionUtils request;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            request = requesting;
            requesting = null;
            if (request != null && request.theme != null) {
                request.theme.onActivityCreate(this);
            }
            super.onCreate(savedInstanceState);
            if (request == null) {
                finish();
                return;
            }
            ActivityCompat.requestPermissions(this, request.permissions.toArray(new String[0]), REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            List<String> deniedForever = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(permissions[i]);
                } else {
                    denied.add(permissions[i]);
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        deniedForever.add(permissions[i]);
                    }
                }
            }
            finish();
            if (denied.isEmpty() && granted.containsAll(request.permissions)) {
                request.callback.onGranted(granted);
            } else {
                request.callback.onDenied(deniedForever, denied.isEmpty() ? new ArrayList<>(request.permissions) : denied);
            }
        }
    }
}
