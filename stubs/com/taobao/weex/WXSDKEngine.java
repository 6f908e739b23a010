// Stand-in for the weex engine inside the uni-app host SDK (not served by any registry): holds the
// weex name of the destroyable module base.
package com.taobao.weex;

import io.dcloud.feature.uniapp.common.UniDestroyableModule;

public class WXSDKEngine {
    public abstract static class DestroyableModule extends UniDestroyableModule {
    }
}
