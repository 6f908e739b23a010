// Stand-in for the weex engine inside the uni-app host SDK (not served by any registry): the weex
// name of the page instance.
package com.taobao.weex;

import android.content.Context;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class WXSDKInstance extends UniSDKInstance {
    public WXSDKInstance(Context context, EventListener listener) {
        super(context, listener);
    }
}
