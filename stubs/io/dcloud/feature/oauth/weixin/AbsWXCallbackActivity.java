// Stand-in for the uni-app host's WeChat sign-in service (a sign-in service is not rebuilt): the
// activity that the WeChat app calls back; here it starts and ends, handing nothing on.
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
