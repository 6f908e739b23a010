package com.xyz.ytbfileobserver.entities;

import android.os.FileObserver;
import android.util.Log;

import de.greenrobot.event.EventBus;

public class MyFileObserver extends FileObserver {

    private String TAG ="MyFileObserver";
    private String path;
    public MyFileObserver(String path) {
        super(path);
        this.path=path;
    }

    public MyFileObserver(String path, int mask) {
        super(path, mask);
        this.path=path;
    }

    @Override
    public void onEvent(int event, String path) {
        Log.i(TAG, "onEvent: 接收到有新文件创建:"+this.path);
        // The directory is joined to the event name with one slash, with or without its own
        // trailing slash.
        EventBus.getDefault().post(new FileEvent((this.path.endsWith("/") ? this.path : this.path + "/") + path,event));
    }
}
