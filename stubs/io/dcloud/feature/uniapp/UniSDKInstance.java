// Stand-in for the uni-app host SDK (not served by any registry): the page instance a module
// belongs to. It gives the page's context and hands the events meant for the page's JS to the host.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

public class UniSDKInstance {
    /** The host's side of the page: receives each global event. */
    public interface EventListener {
        void onEvent(String eventName, Map<String, Object> params);
    }

    private final Context context;
    private final EventListener listener;

    public UniSDKInstance(Context context, EventListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public Context getContext() {
        return context;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        listener.onEvent(eventName, params);
    }
}
