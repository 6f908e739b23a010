/*
 * The same as FileObserverModule, but it watches a list of directories under external storage.
 * Each startObserver call stops and drops the earlier observers, then watches only the listed
 * paths that exist. Every observer posts to the same EventBus subscriber, so a new file in any
 * watched directory fires the one "observer_new_file" event. endObserver stops watching and
 * unsubscribes until the next startObserver, which registers again because isRegistered is false
 * by then.
 */
package com.xyz.ytbfileobserver;

import android.os.Environment;
import android.os.FileObserver;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.xyz.ytbfileobserver.entities.FileEvent;
import com.xyz.ytbfileobserver.entities.MyFileObserver;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoreFileObserverModule extends WXSDKEngine.DestroyableModule{
    /**
     * Holds the observers now watching so later calls can stop them; startObserver and endObserver
     * empty it.
     */
    List<MyFileObserver> list_observe = new ArrayList<>();
    private String TAG ="FileObserverModule";
    private String version = "20210114";

    @JSMethod(uiThread = false)
    public void startObserver(JSONObject args, JSCallback callback){
        Log.i(TAG, "startObserver: 开始");
        JSONArray patharr = args.getJSONArray("path");
        String dir = Environment.getExternalStorageDirectory().toString();
        // stop observers left over from a previous call
        if(list_observe.size()>0){
            for (int i = 0,size=list_observe.size(); i < size; i++) {
                list_observe.get(i).stopWatching();
            }
            list_observe.clear();
        }
        for (int i = 0; i < patharr.size(); i++) {
            Log.i(TAG, "startObserver: "+patharr.getString(i));
            String realPath = dir+patharr.getString(i);
            // Paths that do not exist are skipped without notice, and the reply is still code 0.
            // For example, with ["/DCIM", "/Nope"] only DCIM gets an observer, and the caller
            // cannot tell which paths are watched.
            if(isFileExist(realPath)){
                MyFileObserver myFileObserver = new MyFileObserver(realPath,FileObserver.CREATE);
                myFileObserver.startWatching();
                list_observe.add(myFileObserver);
            }
        }
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code",0);
        jsonObject.put("version",version);
        callback.invoke(jsonObject);
    }
    @JSMethod(uiThread = false)
    public void endObserver(JSONObject args, JSCallback callback){
        EventBus.getDefault().unregister(this);
        for (int i = 0,size=list_observe.size(); i < size; i++) {
            list_observe.get(i).stopWatching();
        }
        list_observe.clear();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code",0);
        jsonObject.put("version",version);
        callback.invoke(jsonObject);
    }
    /**
     * exists() is also true for a plain file, so a file path passes this check too.
     */
    private boolean isFileExist(String filepath){
        boolean exists = new File(filepath).exists();
        Log.i(TAG, "isFileExist: "+filepath);
        Log.i(TAG, "isFileExist: "+exists);
        return exists;
    }
    /**
     * Events from every watched directory arrive here. The path in the event is the only way to
     * tell which directory it came from.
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
        for (int i = 0,size=list_observe.size(); i < size; i++) {
            list_observe.get(i).stopWatching();
        }
    }
}
