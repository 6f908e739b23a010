// Replacement for the camera SDK fork (com.muzhi.camerasdk, not served by any registry): the
// parameters a photo page is started with, and the pictures it answers with.
package com.muzhi.camerasdk.model;

import java.io.Serializable;
import java.util.ArrayList;

public class CameraSdkParameterInfo implements Serializable {
    private boolean single_mode;
    private boolean show_camera;
    private boolean croper_image;
    private boolean filter_image;
    private boolean checkCharging;
    private String appVersion;
    private boolean autoClose;
    private ArrayList<String> image_list = new ArrayList<>();

    public void setSingle_mode(boolean single_mode) {
        this.single_mode = single_mode;
    }

    public void setShow_camera(boolean show_camera) {
        this.show_camera = show_camera;
    }

    public void setCroper_image(boolean croper_image) {
        this.croper_image = croper_image;
    }

    public void setFilter_image(boolean filter_image) {
        this.filter_image = filter_image;
    }

    public void setCheckCharging(boolean checkCharging) {
        this.checkCharging = checkCharging;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /** Whether the page ends by itself once a picture is chosen, answering through its result. */
    public boolean isAutoClose() {
        return autoClose;
    }

    public void setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
    }

    public ArrayList<String> getImage_list() {
        return image_list;
    }

    public void setImage_list(ArrayList<String> image_list) {
        this.image_list = image_list;
    }
}
