// Stand-in for the uni-app host SDK (not served by any registry): the registry of native modules
// and components by the name that the page uses; a later registration under a name replaces the
// earlier one.
package io.dcloud.feature.uniapp;

import com.taobao.weex.common.WXException;

import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.util.LinkedHashMap;
import java.util.Map;

public class UniSDKEngine {
    private static final Map<String, Class<? extends UniModule>> MODULES = new LinkedHashMap<>();
    private static final Map<String, Class<? extends UniComponent>> COMPONENTS = new LinkedHashMap<>();

    public static void registerModule(String name, Class<? extends UniModule> moduleClass) throws WXException {
        if (name == null || name.isEmpty() || moduleClass == null) {
            throw new WXException("module name and class are required");
        }
        MODULES.put(name, moduleClass);
    }

    public static Class<? extends UniModule> getModule(String name) {
        return MODULES.get(name);
    }

    public static void registerComponent(String name, Class<? extends UniComponent> componentClass) throws WXException {
        if (name == null || name.isEmpty() || componentClass == null) {
            throw new WXException("component name and class are required");
        }
        COMPONENTS.put(name, componentClass);
    }

    public static Class<? extends UniComponent> getComponent(String name) {
        return COMPONENTS.get(name);
    }
}
