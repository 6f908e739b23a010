/*
 * Hooks uni-app startup. In the main process it registers ytbBleFastV3Module under the name
 * "Ytbbluetooth" and then sets up the BleManager singleton; a sub-process only gets the BLE setup.
 */
package com.obraren.ytbbleplugin;

import android.app.Application;

import com.clj.fastble.BleManager;
import com.taobao.weex.common.WXException;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKEngine;

public class WTXBLEFastV3Proxy implements UniAppHookProxy {

    @Override
    public void onSubProcessCreate(Application application) {
        init_ble(application);
    }

    @Override
    public void onCreate(Application application) {
        try {
            UniSDKEngine.registerModule("Ytbbluetooth", ytbBleFastV3Module.class);
        } catch (WXException e) {
            e.printStackTrace();
        }
        init_ble(application);
    }

    /**
     * Initialises FastBle with the application, then turns its logging off, allows one reconnect
     * after 5000 ms, and sets a 20000 ms connect timeout and a 7000 ms operation timeout.
     */
    public void init_ble(Application application) {
        BleManager.getInstance().init(application);
        BleManager.getInstance()
                .enableLog(false)
                .setReConnectCount(1, 5000)
                .setConnectOverTime(20000)
                .setOperateTimeout(7000);
    }
}
