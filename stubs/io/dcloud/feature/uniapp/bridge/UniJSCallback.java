// Stand-in for the uni-app host SDK (not served by any registry): a JS callback handed to a module
// method; invoke answers once, invokeAndKeepAlive may answer again.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
