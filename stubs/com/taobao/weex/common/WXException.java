// Stand-in for the weex engine inside the uni-app host SDK (not served by any registry): thrown
// when a module cannot be registered.
package com.taobao.weex.common;

public class WXException extends Exception {
    public WXException(String message) {
        super(message);
    }
}
