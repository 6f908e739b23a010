/*
 * A Weex module that watches one directory under external storage for new entries and reports each
 * one to the page. startObserver creates a MyFileObserver for CREATE events and subscribes this
 * module on the default EventBus. Each FileEvent the observer posts reaches onEventMainThread,
 * which fires the "observer_new_file" global event with the full path. destroy undoes both steps.
 */
package com.xyz.ytbfileobserver;

import android.os.Environment;
import android.os.FileObserver;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.xyz.ytbfileobserver.entities.FileEvent;
import com.xyz.ytbfileobserver.entities.MyFileObserver;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

public class FileObserverModule extends WXSDKEngine.DestroyableModule{
    MyFileObserver myFileObserver;
    private String TAG ="FileObserverModule";
    private String version = "20210101";

    @JSMethod(uiThread = false)
    public void startObserver(JSONObject args, JSCallback callback){
        Log.i(TAG, "startObserver: 开始");
        String path = args.getString("path");
        // The JS path is appended with no separator, so it must begin with "/" itself.
        String realPath = Environment.getExternalStorageDirectory().toString()+path;
        // A second call replaces the directory watched before.
        if (myFileObserver != null) {
            myFileObserver.stopWatching();
        }
        myFileObserver = new MyFileObserver(realPath,FileObserver.CREATE);
        myFileObserver.startWatching();
        // EventBus refuses a second registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // The reply is code 0 even when the directory does not exist.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code",0);
        jsonObject.put("version",version);
        callback.invoke(jsonObject);
    }

    /**
     * EventBus finds this handler by its name prefix and calls it on the main thread. Any
     * registered subscriber to FileEvent gets every posted event, including events from observers
     * this module did not create.
     */
    public void onEventMainThread(FileEvent fileEvent) {
        Log.i(TAG, "onEventMainThread FileEvent: "+fileEvent.path);
        String fileName = fileEvent.path;
        Map<String, Object> params = new HashMap<>();
        params.put("file_path", fileName);

        mWXSDKInstance.fireGlobalEventCallback("observer_new_file", params);
    }

    @Override
    public void destroy() {
        Log.i(TAG, "onActivityDestroy: 被销毁了");
        EventBus.getDefault().unregister(this);
        // startObserver may never have been called
        if (myFileObserver != null) {
            myFileObserver.stopWatching();
        }
    }
}
