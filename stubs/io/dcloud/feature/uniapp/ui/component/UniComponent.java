// Stand-in for the uni-app host SDK (not served by any registry): base of a native component. The
// host creates it for a page instance, asks it for its view, and hands its events to the page.
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import java.util.Map;

public abstract class UniComponent<T extends View> {
    public UniSDKInstance mUniSDKInstance;
    private T hostView;

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        mUniSDKInstance = instance;
    }

    protected abstract T initComponentHostView(Context context);

    /** The host's call: makes the component's view in the page's context. */
    public T createView() {
        hostView = initComponentHostView(mUniSDKInstance.getContext());
        return hostView;
    }

    public T getHostView() {
        return hostView;
    }

    /** Hands an event of this component to its page, through the page instance. */
    public void fireEvent(String type, Map<String, Object> params) {
        mUniSDKInstance.fireGlobalEventCallback(type, params);
    }

    /** Takes the component's view off the page. */
    public void destroy() {
        if (hostView != null && hostView.getParent() instanceof ViewGroup) {
            ((ViewGroup) hostView.getParent()).removeView(hostView);
        }
    }
}
