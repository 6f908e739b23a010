// Stand-in for the uni-app host SDK (not served by any registry): a plug-in's hook, called by the
// host when the application (or one of its subprocesses) is created.
package io.dcloud.feature.uniapp;

import android.app.Application;

public interface UniAppHookProxy {
    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
