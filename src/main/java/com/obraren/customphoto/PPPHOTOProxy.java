/*
 * Registers PPPHOTOModule with the uni-app engine under the JS module name "PP-PHOTO" when the
 * host Application is created; creation of a sub-process does nothing.
 */
package com.obraren.customphoto;

import android.app.Application;

import com.taobao.weex.common.WXException;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKEngine;

/**
 * 注册自定义的 PPPHOTOModule
 */
public class PPPHOTOProxy implements UniAppHookProxy {
    private String TAG="pppp";

    //这里拦截application 的onCreate事件，
    @Override
    public void onCreate(Application application) {
        //注册自定义的 PPPHOTOModule;
        try {
            // A registration failure is only printed, so the app keeps starting but JS cannot load
            // the module.
            UniSDKEngine.registerModule("PP-PHOTO", PPPHOTOModule.class);
        } catch (WXException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSubProcessCreate(Application application) {

    }
}
