// Stand-in for the weex engine inside the uni-app host SDK (not served by any registry): the weex
// name of the JS callback.
package com.taobao.weex.bridge;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

public interface JSCallback extends UniJSCallback {
}
