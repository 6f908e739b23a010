package com.obraren.customphoto.util;

import android.app.Activity;

/**
 * A photo page's answer: code 0 with the saved picture's path, or -1 when no picture came; the
 * page itself, so that it can be closed later.
 */
public class PPResultModel {
    public int code;
    public String msg;
    public String data;
    public String picPath;
    public Activity activity;
}
