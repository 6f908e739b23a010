package com.xxx.xyz.example;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKEngine;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the uni-app host's part under Robolectric. It creates the app, runs the hooks
 * declared in dcloud_uniplugins.json (only those that the calls file lists under "hooks", when it
 * lists any), registers the declared modules and components, then plays the calls file named by
 * -Dcalls against the host's main activity and prints each callback result and event as one JSON
 * line. A call is {"module": name, "method": name, "args": [...]}, or {"component": name, ...} for
 * a component, which the first such call creates on the activity's page: the args fill the
 * method's parameters in order, and each callback parameter gets a callback that prints what it is
 * answered; {"wait": ms} lets the app run that long.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    private final Map<String, Object> targets = new LinkedHashMap<>();

    @Test
    public void play() throws Exception {
        JSONObject script = JSON.parseObject(new String(Files.readAllBytes(Paths.get(System.getProperty("calls"))), StandardCharsets.UTF_8));
        Activity activity = startApp(script.getJSONArray("hooks"));
        WXSDKInstance instance = new WXSDKInstance(activity, (name, params) -> print("event", name, params));
        for (Object entry : script.getJSONArray("calls")) {
            JSONObject call = (JSONObject) entry;
            if (call.containsKey("wait")) {
                runFor(call.getLongValue("wait"));
                continue;
            }
            boolean component = call.containsKey("component");
            String name = call.getString(component ? "component" : "module");
            Object target = targets.get(name);
            if (target == null) {
                target = component ? newComponent(name, instance, activity) : newModule(name, instance);
                targets.put(name, target);
            }
            call(target, name + "." + call.getString("method"), call.getString("method"), call.getJSONArray("args"));
            shadowOf(Looper.getMainLooper()).idle();
        }
        runFor(200);
        for (Object target : targets.values()) {
            if (target instanceof UniDestroyableModule) {
                ((UniDestroyableModule) target).destroy();
            } else if (target instanceof UniComponent) {
                ((UniComponent<?>) target).destroy();
            }
        }
    }

    /**
     * The host's start: runs the hooks declared in dcloud_uniplugins.json (only those in hooks,
     * when given), registers the declared modules and components and opens the host's main
     * activity.
     */
    public static Activity startApp(List<Object> hooks) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Object declared : read(app.getAssets().open("dcloud_uniplugins.json")).getJSONArray("nativePlugins")) {
            JSONObject plugin = (JSONObject) declared;
            String hook = plugin.getString("hooksClass");
            if (hook != null && !hook.isEmpty() && (hooks == null || hooks.contains(hook))) {
                ((UniAppHookProxy) Class.forName(hook).getDeclaredConstructor().newInstance()).onCreate(app);
            }
            for (Object entry : plugin.getJSONArray("plugins")) {
                JSONObject declaration = (JSONObject) entry;
                Class<?> pluginClass = Class.forName(declaration.getString("class"));
                if ("component".equals(declaration.getString("type"))) {
                    UniSDKEngine.registerComponent(declaration.getString("name"), pluginClass.asSubclass(UniComponent.class));
                } else {
                    UniSDKEngine.registerModule(declaration.getString("name"), pluginClass.asSubclass(UniModule.class));
                }
            }
        }
        // one shared storage, as on a device: the public folders lie under the external storage root
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        return Robolectric.buildActivity(PandoraEntry.class).setup().get();
    }

    /** A new instance of the module registered under name, bound to the page instance. */
    public static UniModule newModule(String name, WXSDKInstance instance) throws Exception {
        Class<? extends UniModule> moduleClass = UniSDKEngine.getModule(name);
        if (moduleClass == null) {
            throw new IllegalArgumentException("no module registered as " + name);
        }
        UniModule module = moduleClass.getDeclaredConstructor().newInstance();
        module.mUniSDKInstance = instance;
        module.mWXSDKInstance = instance;
        return module;
    }

    /** A new component registered under name, bound to the page instance, its view on the activity's page. */
    public static UniComponent<?> newComponent(String name, WXSDKInstance instance, Activity activity) throws Exception {
        Class<? extends UniComponent> componentClass = UniSDKEngine.getComponent(name);
        if (componentClass == null) {
            throw new IllegalArgumentException("no component registered as " + name);
        }
        UniComponent<?> component = componentClass.getConstructor(UniSDKInstance.class, AbsVContainer.class, AbsComponentData.class).newInstance(instance, null, null);
        activity.addContentView(component.createView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        return component;
    }

    private static void call(Object target, String label, String methodName, JSONArray args) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || (!method.isAnnotationPresent(UniJSMethod.class) && !method.isAnnotationPresent(JSMethod.class))) {
                continue;
            }
            List<Object> values = new ArrayList<>();
            int next = 0;
            for (Class<?> type : method.getParameterTypes()) {
                if (type.isAssignableFrom(JSCallback.class)) {
                    values.add(new PrintingCallback(label));
                } else {
                    Object arg = args != null && next < args.size() ? args.get(next) : null;
                    next++;
                    values.add(TypeUtils.cast(arg, type, ParserConfig.getGlobalInstance()));
                }
            }
            method.invoke(target, values.toArray());
            return;
        }
        throw new IllegalArgumentException("no JS method " + label);
    }

    /** Lets the app run for millis of real time, the app's clock keeping pace. */
    public static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return JSON.parseObject(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static void print(String kind, String name, Object data) {
        JSONObject line = new JSONObject(true);
        line.put(kind, name);
        line.put("data", data);
        System.out.println(line.toJSONString());
    }

    static class PrintingCallback implements JSCallback {
        private final String label;

        PrintingCallback(String label) {
            this.label = label;
        }

        @Override
        public void invoke(Object data) {
            print("callback", label, data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            print("callback", label, data);
        }
    }
}
