// Stand-in for the uni-app host SDK (not served by any registry): the registry of native modules
// by the name that the page's JS uses; a later registration under a name replaces the earlier one.
package io.dcloud.feature.uniapp;

import com.taobao.weex.common.WXException;

import io.dcloud.feature.uniapp.common.UniModule;

import java.util.LinkedHashMap;
import java.util.Map;

public class UniSDKEngine {
    private static final Map<String, Class<? extends UniModule>> MODULES = new LinkedHashMap<>();

    public static void registerModule(String name, Class<? extends UniModule> moduleClass) throws WXException {
        if (name == null || name.isEmpty() || moduleClass == null) {
            throw new WXException("module name and class are required");
        }
        MODULES.put(name, moduleClass);
    }

    public static Class<? extends UniModule> getModule(String name) {
        return MODULES.get(name);
    }
}
