/*
 * Activity with no members of its own, inheriting everything from AbsWXCallbackActivity.
 */
package com.xxx.xyz.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {

}
