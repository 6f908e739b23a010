package com.xxx.xyz;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.xxx.xyz.example.ExampleHost;

import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The page's side in tests: started as the example host starts, it records global events and callback answers. */
public class TestHost {
    public final List<Map.Entry<String, Map<String, Object>>> events = new CopyOnWriteArrayList<>();
    public final Activity activity;
    public final WXSDKInstance instance;

    public TestHost(String... hooks) throws Exception {
        activity = ExampleHost.startApp(hooks.length == 0 ? null : Arrays.asList((Object[]) hooks));
        instance = new WXSDKInstance(activity, (name, params) -> events.add(new AbstractMap.SimpleEntry<>(name, params)));
    }

    @SuppressWarnings("unchecked")
    public <T extends UniModule> T module(String name) throws Exception {
        return (T) ExampleHost.newModule(name, instance);
    }

    /** The component registered under name, created on the activity's page as the host does. */
    @SuppressWarnings("unchecked")
    public <T extends UniComponent<?>> T component(String name) throws Exception {
        return (T) ExampleHost.newComponent(name, instance, activity);
    }

    public static void runFor(long millis) throws InterruptedException {
        ExampleHost.runFor(millis);
    }

    /** Lets the app run until done, for 5 s at most. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        for (int waited = 0; !done.getAsBoolean() && waited < 5000; waited += 10) {
            runFor(10);
        }
    }

    /** A JS callback that keeps each answer as JSON. */
    public static class Answers implements JSCallback {
        public final List<JSONObject> values = new CopyOnWriteArrayList<>();

        @Override
        public void invoke(Object data) {
            values.add((JSONObject) JSON.toJSON(data));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }

        public JSONObject last() {
            return values.get(values.size() - 1);
        }
    }
}
