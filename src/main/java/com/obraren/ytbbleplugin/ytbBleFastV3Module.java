/*
 * Bridges a JavaScript caller to a Bluetooth LE printer through the FastBle BleManager singleton.
 * Some calls answer through their own UniJSCallback, and every asynchronous event is pushed to the
 * callback kept by init, tagged with a "type" code and often a "step" number. A session runs scan,
 * connect and service discovery, then picks characteristics by device name or model, optionally
 * changes the MTU and subscribes to notifications, and finally hands print writes to FlowWrite,
 * FlowWriteForQ7 or FlowWriteForV10G. Those writers, and the cancel, flow-control and credit
 * handlers here, coordinate through the shared flowLock monitor and static flags on the writer
 * classes. init must run first, because it sets the context, activity, lock and event callback
 * that most other methods use.
 */
package com.obraren.ytbbleplugin;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;

import com.alibaba.fastjson.JSONObject;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.clj.fastble.utils.HexUtil;
import com.obraren.ytbbleplugin.callback.WTXWriteCallback;
import com.obraren.ytbbleplugin.callback.WTXWriteCallbackV10g;
import com.obraren.ytbbleplugin.utils.FlowWrite;
import com.obraren.ytbbleplugin.utils.FlowWriteForQ7;
import com.obraren.ytbbleplugin.utils.FlowWriteForV10G;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Holds the state of one connection in fields. Characteristics are cleared by initBleParam before
 * each connect, on disconnect and when the adapter turns off, and are filled again by
 * getGattService after discovery succeeds.
 */
public class ytbBleFastV3Module extends UniDestroyableModule {

    /**
     * Sent back as "version" in most replies and events, so the caller can tell which build
     * answered.
     */
    private String version = "2025091701";
    private Activity activity;
    private Context mContext;
    /**
     * Set only in onServicesDiscoveredSuccess, so it stays null until discovery succeeds. Print,
     * MTU and subscription calls all act on it.
     */
    private BleDevice connectingDevice;
    /**
     * Updated by the connecting, connected, failed and disconnected callbacks and read by
     * queryConnectStatus, so it can name a device that never reached discovery.
     */
    private BleDevice stateQueryDevce;
    private BluetoothGattCharacteristic charactristicNotiy;
    /**
     * Non-null only for devices matched by the first named branch of getGattService. When it is
     * set, prints are routed to FlowWriteForV10G and openNotification adds the
     * handleFf03Notification subscription.
     */
    private BluetoothGattCharacteristic charactristicNotiyFordata;
    /**
     * Set only in the "R5" deviceModel branch of getGattService. It is subscribed to only when
     * charactristicNotiyFordata is null.
     */
    private BluetoothGattCharacteristic charactristicNotiyForR5Data;


    private BluetoothGattCharacteristic charactristicWrite;
    private BluetoothGattCharacteristic charactristicRead;
    /**
     * Default print target: printCmdFromHexstring writes here unless a command write is asked for
     * and charactristicWriteWithNotResponseForCmd exists.
     */
    private BluetoothGattCharacteristic charactristicWriteWithNotResponse;

    /**
     * Filled only by the third named branch of getGattService; printCmdFromHexstring prefers it
     * for is_command writes.
     */
    private BluetoothGattCharacteristic charactristicWriteWithNotResponseForCmd;


    /**
     * Monitor shared with the writer objects. Every flag change that must wake a waiting writer is
     * made inside synchronized(flowLock) and followed by notify.
     */
    private Object flowLock;
    /**
     * Kept from init and reused for every later event through uni_status_callback. While it is
     * null, events are dropped.
     */
    private UniJSCallback status_changed_callback;
    private String TAG = "YinTiBaoV3";

    private String searchMac;
    private String searchName;
    /**
     * Chunk size used when a print call gives no package_length. It starts at 20 and becomes mtu -
     * 8 after a successful MTU change, so an MTU of 503 gives 495.
     */
    private int perPackageLength = 20;
    /**
     * Overwritten on each connectPrinter call, which sets both flags to false when the option is
     * missing.
     */
    private Boolean isNeedSetMtu = true;
    private Boolean isNeedOpenNotify = true;
    /**
     * Reconnect count, gap between attempts and connect timeout in ms. They are taken from
     * connectPrinter options and applied just before each connect.
     */
    private int mReConnectCount = 5;
    private long mPerConnectTime = 3000L;
    private long mOverTime = 3000L;

    /**
     * Forces the third characteristic branch of getGattService even when the name doesn't match,
     * provided some name is known.
     */
    private boolean isMXW01Board = false;
    private String deviceModel ="";

    /**
     * Set by each printCmdFromHexstring call. cancelPrint, handleMainNotification and
     * onDisConnected read it later to choose which writer class's static flags to change, so it
     * must still match the print that is running.
     */
    private boolean needSplitHex = false;


    private String mConnectingBleAddress;
    /**
     * Fallback name for getGattService when the discovered device reports no name.
     */
    private String mConnectingBleName;

    @UniJSMethod(uiThread = false)
    public void init(JSONObject options, UniJSCallback callback) {
        // Registers the adapter-state receiver and reports success as a type 0 event through the
        // kept callback rather than a one-shot reply. A second init replaces the callback and lock
        // and registers the receiver again.
        Log.i(TAG, "init: ");

        status_changed_callback = callback;
        mContext = mUniSDKInstance.getContext();
        activity =((Activity)mContext);
        flowLock = new Object();

        register_bluethooth_Broadcast();

        Log.i(TAG, "init: "+BleManager.getInstance().getAllConnectedDevice().size());

        Log.i(TAG, "初始化 完毕!!");
        JSONObject nodeData = new JSONObject();
        nodeData.put("code", "0");
        nodeData.put("type", "0");
        nodeData.put("msg", "BLE初始化成功");
        nodeData.put("version",version);
        uni_status_callback(nodeData);
    }


    /**
     * timeout   超时时间 单位毫秒 默认7000毫秒
     * @param options
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void retConfig(JSONObject options, UniJSCallback callback){

        // Operate timeout in ms that BleManager applies to GATT operations; it is 7000 when the
        // option is absent.
        int timeout =7000;

        if(options.containsKey("operateTimeout")){
            timeout = options.getIntValue("operateTimeout");
        }

        BleManager.getInstance().setOperateTimeout(timeout);
        JSONObject msg = new JSONObject();
        msg.put("code","0");
        msg.put("msg","setOperateTimeout sucess");
        msg.put("version",version);
        callback.invoke(msg);
    }


    /**
     * Applies the BleManager defaults from initBle only; nothing is sent back on callback.
     */
    @UniJSMethod(uiThread = false)
    //初始化蓝牙
    public void initBle(JSONObject options, UniJSCallback callback) {
        initBle();
    }

    //重新初始化蓝牙
    @UniJSMethod(uiThread = false)
    public void reInitBLe(JSONObject options, UniJSCallback callback) {
        // Restores BleManager defaults and forgets the current device and characteristics without
        // disconnecting. Any exception is reported as code -1 with its text.
        String code = "0";
        String msg ="";

        try{
            initBle();
            initBleParam();
            msg = "重新初始化成功";
        }catch (Exception e){
            msg ="重新初始化失败:"+e.toString();
            code = "-1";
        }

        JSONObject callbackData = new JSONObject();
        callbackData.put("code", code);
        callbackData.put("msg",msg);
        callbackData.put("version",version);
        callback.invoke(callbackData);
    }

    // 启动扫描
    @UniJSMethod(uiThread = false)
    public void searchBlePrinter(JSONObject options, UniJSCallback callback){
        // Missing options become empty strings, which setScanRule treats as no filter. Results
        // arrive only as events: type 99 at start, type 4 for each named device and type 106 at
        // the end.
        searchMac = options.containsKey("searchMac")? options.getString("searchMac") : "";
        searchName = options.containsKey("searchName")? options.getString("searchName") : "";
        setScanRule();
        startScan();
    }

    @UniJSMethod(uiThread = false)
    public void connectPrinter(JSONObject options, UniJSCallback callback){
        // Options override the module's reconnect settings on every call; "address" has no
        // default.
        mReConnectCount = options.containsKey("reConnectCount")?options.getIntValue("reConnectCount"):5;
        mPerConnectTime = options.containsKey("perConnectTime")?options.getLongValue("perConnectTime"):3000L;
        mOverTime = options.containsKey("overTime")?options.getLongValue("overTime"):3000L;
        String ble_address = options.getString("address");
        mConnectingBleAddress = ble_address;
        mConnectingBleName = options.containsKey("bleName")?options.getString("bleName"):null;

        // Both flags default to false here, so the MTU change and subscription after discovery
        // happen only when asked for.
        isNeedSetMtu = options.containsKey("isNeedSetMtu")?options.getBoolean("isNeedSetMtu"):false;
        isNeedOpenNotify = options.containsKey("isNeedOpenNotify")?options.getBoolean("isNeedOpenNotify"):false;
        Boolean isFirst_to_disconnect = false;
        try{
            // Scanning is stopped before connecting. A current device is disconnected and its
            // fields are cleared before the new attempt; errors are only logged.
            BleManager.getInstance().cancelScan();//停止扫描
            if(connectingDevice!=null){
                isFirst_to_disconnect=true;
                BleManager.getInstance().disconnect(connectingDevice);
            }

        }catch (Exception e){
            Log.i(TAG, "connectPrinter: try catch"+e.toString());
        }
        Log.i(TAG, "connectPrinter: "+(connectingDevice==null?"connectingDevice为空":"connectingDevice存在"));
        // Clears the characteristics before the new connection so that the generic search in
        // getGattService, which fills only null fields, starts fresh.
        initBleParam();//清空连接参数

        isMXW01Board = options.containsKey("isMXW01Board")? options.getBoolean("isMXW01Board") : false;
        deviceModel = options.containsKey("deviceModel")? options.getString("deviceModel") : "";


        // With a previous device, the new connect waits 800 ms on a Timer thread after the
        // disconnect; the result of connectPrinterNext is ignored there, and step 1 is reported at
        // once. Without a previous device, step 1 is skipped when connectPrinterNext refused
        // because the target already looked connected.
        if(isFirst_to_disconnect){//判断是否存在已经连接的蓝牙,断开替换连接成功后再去连接
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.i(TAG, "run: 延时执行了");
                    connectPrinterNext(ble_address).booleanValue();
                }
            },800);
        }else{
            if(!connectPrinterNext(ble_address)){
                return;
            }
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code","0");
        jsonObject.put("step","1");// 步骤
        jsonObject.put("msg","链接请求已发送");
        jsonObject.put("version",version);
        uni_status_callback(jsonObject);
    }


    /**
     * 强制断开指定的连接
     * @param ble_address
     */
    private void scanGattConnects(String ble_address){
        // Empty or null address does nothing.
        if(ble_address==null || "".equals(ble_address)){
            return;
        }
        // Runs on the UI thread. It looks up the GATT that BleManager keeps for this address,
        // disconnects it when the system lists the address as connected, and closes it in every
        // case. Errors are swallowed, so this is a best-effort cleanup used before connecting and
        // after failures or disconnects.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothDevice remoteDevice = BleManager.getInstance().getBluetoothAdapter().getRemoteDevice(ble_address);
                    BleDevice bleDevice = new BleDevice(remoteDevice, 0, null, 0);
                    BluetoothGatt bluetoothGatt = BleManager.getInstance().getBluetoothGatt(bleDevice);
                    if(bluetoothGatt !=null){
                        Set<BluetoothDevice> connectedDevices = getConnectedDevice();
                        if(connectedDevices != null && connectedDevices.size() > 0){
                            for (BluetoothDevice bluetoothDevice : connectedDevices) {
                                if(bluetoothDevice.getAddress().equals(ble_address)){
                                    //执行关闭该设备连接代码
                                    bluetoothGatt.disconnect();
                                }
                            }
                        }
                        bluetoothGatt.close();
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    private Boolean connectPrinterNext(String ble_address){
        // If the system already reports a connection to this address, Bluetooth is switched off
        // instead of connecting. The STATE_OFF branch of printBTState then clears the fields and
        // turns Bluetooth on again. The caller sees type 210, and no connect is made.
        for (BluetoothDevice connectedDevice : getConnectedDevice()) {// 如果存在已经连接的相同设备，
            if(connectedDevice.getAddress() != null && !"".equals(connectedDevice.getAddress())  && ble_address.equals(connectedDevice.getAddress())){
                BleManager.getInstance().disableBluetooth();

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code","0");
                jsonObject.put("type","210");// 210 重启蓝牙
                jsonObject.put("msg","开始重启蓝牙");
                jsonObject.put("version",version);
                uni_status_callback(jsonObject);
                return  false;
            }
        }

        // Closes any stale GATT for the address before asking BleManager to connect.
        scanGattConnects(ble_address);
        connect(mReConnectCount,mPerConnectTime,mOverTime,ble_address);
        return  true;
    }



    @UniJSMethod(uiThread = false)
    public void setMtu(JSONObject options, UniJSCallback callback){
        // MTU is 503 when the option is missing. The event sent here only says the request went
        // out; the outcome comes later as type 110 or 111, and nothing is sent on callback.
        int mtu = options.containsKey("mtu")?options.getIntValue("mtu"):503;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setMtu(mtu);
            }
        });

        JSONObject jsonNodeData = new JSONObject();
        jsonNodeData.put("code","0");
        jsonNodeData.put("msg","修改MTU请求已发送");
        jsonNodeData.put("version",version);
        uni_status_callback(jsonNodeData);
    }



    @UniJSMethod(uiThread = false)
    public void printCmdFromHexstring(JSONObject options, UniJSCallback callback){
        // hex_cmd is the payload as hex text. speed and package_length are passed to the writer
        // unchanged.
        final int speed = options.getIntValue("speed");
        final String hex_cmd = options.getString("hex_cmd");
        final String model = options.getString("model");
        final Boolean isCommand = options.containsKey("is_command")?options.getBoolean("is_command"):false;
        final int package_length;

        // An explicit package_length wins. Otherwise perPackageLength is used, which is 20 before
        // any MTU change.
        boolean isUsePerPackageLength = options.containsKey("package_length");
        if(isUsePerPackageLength){
            package_length = options.getIntValue("package_length");
        }else{
            package_length = perPackageLength;
        }
        // Stored in the field before the connection check, so the cancel and flow-control handlers
        // act on the same writer class as this print.
        needSplitHex = options.containsKey("needSplitHex")?options.getBoolean("needSplitHex").booleanValue():false;//是否需要切割发送


        JSONObject jsonNodeData = new JSONObject();
        // connectingDevice is set only after discovery, so this reply also covers a connection
        // that is still in progress; code stays "0".
        if(connectingDevice == null){
            jsonNodeData.put("code","0");
            jsonNodeData.put("msg","打印机已断开");
            jsonNodeData.put("version",version);
            callback.invoke(jsonNodeData);
            return;
        }else{
            Log.i(TAG, "printCmdFromHexstring: "+"开始写入 "+ "速到:"+speed+";hex length:"+hex_cmd.length()+"perpkgleng:"+package_length);
        }

        // Command writes go to the command characteristic only when the third named branch found
        // one. Otherwise they go to the normal write-without-response characteristic.
        final BluetoothGattCharacteristic cw = isCommand && charactristicWriteWithNotResponseForCmd!= null ? charactristicWriteWithNotResponseForCmd: charactristicWriteWithNotResponse;
        // V10G打印数据

        if(charactristicNotiyFordata != null){
            // A data-notify characteristic means the credit-based FlowWriteForV10G path, which
            // sends its own reply on callback.
            sendDataForV10g(cw,hex_cmd,package_length,speed,callback);
        }else{

            // Progress and errors for FlowWrite and FlowWriteForQ7 are pushed as events: 101 for
            // each package, 51 for a write failure, 52 for a cancel, 53 for bad parameters.
            WTXWriteCallback writeCallback = new WTXWriteCallback() {
                @Override
                public void onWriteSuccess(int current, int total, byte[] justWrite) {
                    JSONObject nodeData = new JSONObject();
                    nodeData.put("code","0");
                    nodeData.put("type","101");// 101  打印包相关的数据
                    nodeData.put("msg","打印包相关的数据");
                    nodeData.put("特征值",cw!=null?cw.getUuid().toString():"");
                    nodeData.put("totalPackages",total);
                    nodeData.put("currentIndex",current);
                    // writeLenght is the length of the hex text, twice the byte count, so a
                    // 20-byte package reports 40.
                    nodeData.put("writeLenght", HexUtil.formatHexString(justWrite,false).length());
                    uni_status_callback(nodeData);
                }

                @Override
                public void onWriteFailure(BleException exception) {
                    Log.i(TAG, "onWriteFailure: "+exception.toString());
                    JSONObject msg = new JSONObject();
                    msg.put("code","0");
                    msg.put("type","51");
                    msg.put("msg","打印失败:"+exception.getDescription());
                    msg.put("version",version);
                    uni_status_callback(msg);
                }

                @Override
                public void onCancalPrintSuccess() {
                    Log.i(TAG, "onCancalPrintSuccess: ");
                    JSONObject msg = new JSONObject();
                    msg.put("code","0");
                    msg.put("type","52");
                    msg.put("msg","已取消打印");
                    msg.put("version",version);
                    uni_status_callback(msg);
                }

                @Override
                public void onParamsError(String err) {
                    Log.i(TAG, "onParamsError: "+err);
                    JSONObject msg = new JSONObject();
                    msg.put("code","0");
                    msg.put("type","53");
                    msg.put("msg","请求参数错误:"+err);
                    msg.put("version",version);
                    uni_status_callback(msg);
                }
            };

            // needSplitHex picks FlowWriteForQ7, otherwise FlowWrite. Each writer gets the shared
            // flowLock, so cancel and resume notifications reach it.
            if(needSplitHex){
                FlowWriteForQ7 flowWriteForQ7 = new FlowWriteForQ7(connectingDevice, cw, flowLock);
                flowWriteForQ7.flowWrite(hex_cmd,package_length,speed,writeCallback);
            }else{
                FlowWrite flowWrite = new FlowWrite(connectingDevice, cw, flowLock);
                flowWrite.flowWrite(hex_cmd,package_length,speed,writeCallback);
            }


            // Sent after flowWrite returns; it only confirms that the print was started.
            jsonNodeData.put("code","0");
            jsonNodeData.put("msg","开始打印了");
            jsonNodeData.put("packageLength",package_length);
            jsonNodeData.put("characteristic",cw!=null?cw.getUuid().toString():"");
            jsonNodeData.put("speed",speed);
            jsonNodeData.put("version",version);
            callback.invoke(jsonNodeData);
        }
    }

    /**
     * Uses the same event types as the other path, but writeLenght is the raw byte count (20 bytes
     * report 20), and each progress event also carries the writer's currentCredit.
     */
    public void sendDataForV10g(BluetoothGattCharacteristic cw,String hex_cmd,int package_length,int speed,UniJSCallback callback){
        FlowWriteForV10G flowWriteForV10G = new FlowWriteForV10G(connectingDevice, cw, flowLock);
        flowWriteForV10G.flowWrite(hex_cmd, package_length, speed, new WTXWriteCallbackV10g() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite,int currentCredit) {
                JSONObject nodeData = new JSONObject();
                nodeData.put("code", "0");
                nodeData.put("type", "101");// 101  打印包相关的数据
                nodeData.put("msg", "打印包相关的数据");
                nodeData.put("特征值", cw != null ? cw.getUuid().toString() : "");
                nodeData.put("totalPackages", total);
                nodeData.put("currentIndex", current);
                nodeData.put("writeLenght", justWrite.length);
                nodeData.put("currentCredit", currentCredit);
                uni_status_callback(nodeData);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                Log.i(TAG, "onWriteFailure: " + exception.toString());
                JSONObject msg = new JSONObject();
                msg.put("code", "0");
                msg.put("type", "51");
                msg.put("msg", "打印失败:" + exception.getDescription());
                msg.put("version", version);
                uni_status_callback(msg);
            }

            @Override
            public void onCancalPrintSuccess() {
                Log.i(TAG, "onCancalPrintSuccess: ");
                JSONObject msg = new JSONObject();
                msg.put("code", "0");
                msg.put("type", "52");
                msg.put("msg", "已取消打印");
                msg.put("version", version);
                uni_status_callback(msg);
            }

            @Override
            public void onParamsError(String err) {
                Log.i(TAG, "onParamsError: " + err);
                JSONObject msg = new JSONObject();
                msg.put("code", "0");
                msg.put("type", "53");
                msg.put("msg", "请求参数错误:" + err);
                msg.put("version", version);
                uni_status_callback(msg);
            }
        });

        // Reply on callback after flowWrite returns, with the chunk size, target characteristic
        // and speed used.
        JSONObject jsonNodeData = new JSONObject();
        jsonNodeData.put("code", "0");
        jsonNodeData.put("msg", "开始打印了");
        jsonNodeData.put("packageLength", package_length);
        jsonNodeData.put("characteristic", cw != null ? cw.getUuid().toString() : "");
        jsonNodeData.put("speed", speed);
        jsonNodeData.put("version", version);
        callback.invoke(jsonNodeData);

    }


    @UniJSMethod(uiThread = true)
    public void disconnectPrinter(JSONObject options, UniJSCallback callback){
        // Runs on the UI thread. Without a discovered device, every BleManager connection is
        // dropped instead. Errors are ignored, and the reply always goes out as an event rather
        // than on callback.
        try{
            if(connectingDevice!=null){
                BleManager.getInstance().disconnect(connectingDevice);
            }else{
                BleManager.getInstance().disconnectAllDevice();
            }
        }catch (Exception e){

        }

        JSONObject jsonNodeData = new JSONObject();
        jsonNodeData.put("code","0");
        jsonNodeData.put("msg","断开请求已发送");
        jsonNodeData.put("version",version);
        uni_status_callback(jsonNodeData);
    }

    @UniJSMethod(uiThread = false)
    public void queryConnectStatus(JSONObject options, UniJSCallback callback){

        // status, name and mac come from stateQueryDevce, the last device seen in any connect
        // callback. success_connected checks connectingDevice, which exists only after discovery,
        // so the two can disagree while discovery is still running.
        JSONObject node = new JSONObject();
        node.put("code","0");
        node.put("msg","0: 未连接;1:正在连接中;2:已连接;3: 断开连接中;success_connected链接并订阅成功");
        node.put("status",BleManager.getInstance().getConnectState(stateQueryDevce));
        node.put("name",stateQueryDevce!=null?stateQueryDevce.getName():"");
        node.put("mac",stateQueryDevce!=null?stateQueryDevce.getMac():"");
        node.put("success_connected",BleManager.getInstance().isConnected(connectingDevice));
        node.put("version",version);
        callback.invoke(node);
    }

    // V10G 取消打印
    @UniJSMethod(uiThread = false)
    public void cancelPrintForV10g(JSONObject options, UniJSCallback callback){

        // The flag is set and notify is sent on a new thread that holds flowLock, so a writer
        // waiting on the lock wakes and sees the cancel. This call itself returns without waiting
        // for the lock.
        Thread thread = new Thread(){
            @Override
            public void run() {
                synchronized (flowLock){
                    FlowWriteForV10G.setCancalPrintFlag(true);//取消打印标记 需要退出打印
                    flowLock.notify();
                }

            }
        };
        thread.start();

        JSONObject node = new JSONObject();
        node.put("code","0");
        node.put("msg","取消请求已发送");
        node.put("version",version);
        callback.invoke(node);
    }


    @UniJSMethod(uiThread = false)
    public void cancelPrint(JSONObject options, UniJSCallback callback){

        // Which class gets the cancel flag depends on needSplitHex from the last print call.
        // notify wakes one thread waiting on flowLock.
        Thread thread = new Thread(){
            @Override
            public void run() {
                synchronized (flowLock){
                    if(needSplitHex){
                        FlowWriteForQ7.setCancalPrintFlag(true);//取消打印标记 需要退出打印
                        flowLock.notify();
                    }else{
                        FlowWrite.setCancalPrintFlag(true);//取消打印标记 需要退出打印
                        flowLock.notify();
                    }
                }

            }
        };
        thread.start();

        JSONObject node = new JSONObject();
        node.put("code","0");
        node.put("msg","取消请求已发送");
        node.put("version",version);
        callback.invoke(node);
    }


    // 取消扫描
    @UniJSMethod(uiThread = false)
    public void stopSearchPrinter(JSONObject options, UniJSCallback callback){

        // Exceptions are only logged, and the reply is always code 0.
        try {
            BleManager.getInstance().cancelScan();
        }catch (Exception e){
            Log.i(TAG, "stopSearchPrinter: "+e);
        }

        JSONObject node = new JSONObject();
        node.put("code","0");
        node.put("msg","停止扫描请求已发送");
        node.put("version",version);
        callback.invoke(node);
    }

    // 开启通知
    @UniJSMethod(uiThread = false)
    public void openNotification(JSONObject options, UniJSCallback callback){
        // Subscription runs on the UI thread. status -1 means no notify characteristic was found;
        // the real outcome arrives later as event type 108 or 105.
        int status =0;
        String msg = "订阅请求已发送";
        if(charactristicNotiy != null){

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    openNotification();
                }
            });

        }else{
            msg = "订阅特征为空";
            status = -1;
        }

        JSONObject node = new JSONObject();
        node.put("code","0");
        node.put("msg",msg);
        node.put("status",status);
        node.put("version",version);
        callback.invoke(node);
    }


    // 安卓蓝牙连接状态检查
    @UniJSMethod(uiThread = false)
    public void getBleAdapterStatus(JSONObject options, UniJSCallback callback){

        JSONObject node = new JSONObject();
        node.put("code","0");
        node.put("msg","查询蓝牙适配器状态");
        // The text depends only on isBlueEnable.
        node.put("result",(!BleManager.getInstance().isBlueEnable()?"关闭":"开启"));
        node.put("version",version);
        callback.invoke(node);
    }

    @UniJSMethod(uiThread = false)
    public void OpenBleAdapter(JSONObject options, UniJSCallback callback) {
        String result;
        // Enabling is requested only when the adapter is off. The "request sent" result does not
        // mean the adapter is on yet; state changes arrive as type 203 events.
        if (!BleManager.getInstance().isBlueEnable()){
            BleManager.getInstance().enableBluetooth();
            result = "开启请求已发送";
        } else {
            result = "已开启";
        }

        JSONObject node = new JSONObject();
        node.put("code","0");
        node.put("msg","开启蓝牙适配器");
        node.put("result",result);
        node.put("version",version);
        callback.invoke(node);
    }

    @UniJSMethod(uiThread = false)
    public void CloseBleAdapter(JSONObject options, UniJSCallback callback) {
        // Turning off passes through BluetoothReciever, whose STATE_OFF branch clears the fields
        // and asks to turn Bluetooth on again. So this call is followed by an automatic re-enable.
        BleManager.getInstance().disableBluetooth();

        JSONObject node = new JSONObject();
        node.put("code","0");
        node.put("msg","关闭蓝牙适配器");
        node.put("version",version);
        callback.invoke(node);
    }


    //获取连接上的蓝牙
    private Set<BluetoothDevice> getConnectedDevice() {
        // Takes the union of devices the system lists as GATT-connected and all bonded devices,
        // with duplicates removed by the HashSet. It then keeps only those whose address
        // isConnected confirms.
        Set<BluetoothDevice> connectedDevices = new HashSet<>();

        Set<BluetoothDevice> bluetoothDevices = new HashSet<>();
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);

        //获取已连接的设备
        List<BluetoothDevice> bluetoothDeviceList = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        if (bluetoothDeviceList != null&&bluetoothDeviceList.size()>0) {
            bluetoothDevices.addAll(bluetoothDeviceList);
        }
        //获取配对的设备
        Set<BluetoothDevice> bondedDevices = bluetoothManager.getAdapter().getBondedDevices();
        if (bondedDevices != null&&bondedDevices.size()>0) {
            bluetoothDevices.addAll(bondedDevices);
        }

        // 从已经连接和配对的设备中筛选出已连接的设备
        for (BluetoothDevice bluetoothDevice : bluetoothDevices) {
            if (isConnected(bluetoothDevice.getAddress())) {
                connectedDevices.add(bluetoothDevice);
            }
        }

        return connectedDevices;
    }

    public boolean isConnected(String mac) {
        boolean isConnected = false;
        // Invalid MAC text returns false without touching the adapter. For a valid address,
        // BluetoothDevice's non-public isConnected() is called by reflection, and any reflection
        // failure counts as not connected.
        if (BluetoothAdapter.checkBluetoothAddress(mac)) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = adapter.getRemoteDevice(mac);
            Class<BluetoothDevice> btDeviceInstance = BluetoothDevice.class;
            try {
                // 通过反射调用隐藏的 isConnected 方法
                Method method = btDeviceInstance.getDeclaredMethod("isConnected");
                method.setAccessible(true);
                isConnected = (boolean) method.invoke(device);

            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                isConnected = false;
            }
        }

        return isConnected;
    }


    private void connect(final int reConnectCount,final long perConnectTime,final long overTime,String ble_address) {

        // Empty or null address does nothing. The reconnect and timeout settings are global on
        // BleManager, so they are set right before each connect on the UI thread; all progress
        // goes to bleGattCallback.
        if(ble_address==null||"".equals(ble_address)){
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BleManager.getInstance().setReConnectCount(reConnectCount,perConnectTime)
                        .setConnectOverTime(overTime)
                        .connect(ble_address, bleGattCallback);
            }
        });

    }

    private void connect(final int reConnectCount,final long perConnectTime,final long overTime,final BleDevice bleDevice) {
        // Same as the address form, but connects a BleDevice object that is already known.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BleManager.getInstance().setReConnectCount(reConnectCount,perConnectTime)
                        .setConnectOverTime(overTime)
                        .connect(bleDevice,bleGattCallback);
            }
        });
    }

    private void initBle() {
        // Defaults are no reconnect (the 6000 ms gap has no effect while the count is 0), a 20 s
        // connect timeout and a 7 s operate timeout. connect() replaces the first two on each
        // attempt.
        BleManager.getInstance().enableLog(false)
                .setReConnectCount(0, 6000)
                .setConnectOverTime(20000)
                .setOperateTimeout(7000);
    }

    /**
     * 获取服务
     * @param bleDevice
     */
    private void getGattService(BleDevice bleDevice,List<BluetoothGattService> serviceList) {

        // The name used for matching comes from the device, or else from the bleName option. It is
        // upper-cased so the checks ignore case.
        String name = null;
        if(bleDevice != null && bleDevice.getName()!=null){
            name = bleDevice.getName().toUpperCase();
        }else if(mConnectingBleName != null ){
            name = mConnectingBleName.toUpperCase();
        }

        // Branches are tried in order: a name match here wins over deviceModel "R5", and R5 wins
        // over the third branch. Named branches look services up by fixed UUIDs on BleManager's
        // GATT; only the fallback scans what discovery returned.
        if (name != null && (name.startsWith("MP850") || "MXW-A4".equals(name))) {
            BluetoothGatt gatt = BleManager.getInstance().getBluetoothGatt(bleDevice);
            UUID service_uuid_ff00 = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
            BluetoothGattService atService = gatt.getService(service_uuid_ff00);
            charactristicWriteWithNotResponse = atService.getCharacteristic(UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"));
            charactristicNotiyFordata = atService.getCharacteristic(UUID.fromString("0000ff03-0000-1000-8000-00805f9b34fb"));
            charactristicNotiy = atService.getCharacteristic(UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"));
        }
        else if (name != null && "R5".equals(deviceModel)) {
            BluetoothGatt gatt = BleManager.getInstance().getBluetoothGatt(bleDevice);
            UUID service_uuid_ff00 = UUID.fromString("0000200a-0000-1000-8000-00805f9b34fb");
            BluetoothGattService atService = gatt.getService(service_uuid_ff00);
            charactristicNotiyForR5Data = atService.getCharacteristic(UUID.fromString("0000204a-0000-1000-8000-00805f9b34fb"));
            charactristicWriteWithNotResponse = atService.getCharacteristic(UUID.fromString("0000202a-0000-1000-8000-00805f9b34fb"));
            charactristicNotiy = atService.getCharacteristic(UUID.fromString("0000203a-0000-1000-8000-00805f9b34fb"));
        }
        else if(name != null && (name.startsWith("MXW") || "C17".equals(name) || isMXW01Board) ){
            BluetoothGatt gatt = BleManager.getInstance().getBluetoothGatt(bleDevice);
            UUID service_uuid_AE30 = UUID.fromString("0000ae30-0000-1000-8000-00805f9b34fb");
            BluetoothGattService atService = gatt.getService(service_uuid_AE30);

            charactristicNotiy = atService.getCharacteristic(UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb"));
            // Sets the command characteristic that printCmdFromHexstring uses for is_command
            // writes.
            charactristicWriteWithNotResponseForCmd = atService.getCharacteristic(UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb"));
            charactristicWriteWithNotResponse = atService.getCharacteristic(UUID.fromString("0000ae03-0000-1000-8000-00805f9b34fb"));

        }
        else{
            // The fallback uses the services from discovery, or BleManager's GATT list when
            // discovery passed none.
            List<BluetoothGattService> gattServices = serviceList == null || serviceList.size() <=0?BleManager.getInstance().getBluetoothGatt(bleDevice).getServices():serviceList;
            for (BluetoothGattService gattService : gattServices) {
                // 按属性挑选第一个匹配的特征
                for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                    // Each field takes the first characteristic, in service order, that has its
                    // property, and it is never replaced afterwards; this relies on initBleParam
                    // having cleared the fields. One characteristic can fill several fields: one
                    // with both WRITE and WRITE_NO_RESPONSE becomes charactristicWrite and
                    // charactristicWriteWithNotResponse.
                    if (charactristicWrite == null &&
                            (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                        charactristicWrite = characteristic;
                    }
                    if (charactristicRead == null && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                        charactristicRead = characteristic;
                    }
                    // Indicate counts the same as notify.
                    if (charactristicNotiy == null && ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0)) {
                        charactristicNotiy = characteristic;
                    }
                    if (charactristicWriteWithNotResponse == null && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                        charactristicWriteWithNotResponse = characteristic;
                    }

                }
            }
        }



    }


    /**
     * 订阅蓝牙通知
     * @param characteristic
     * @param characteristicChanged
     * @param notifySuccess
     */
    private void subscribeToCharacteristic(BluetoothGattCharacteristic characteristic, Consumer<byte[]> characteristicChanged, Runnable notifySuccess,Consumer<BleException> notifyFailure) {
        // Needs a discovered device; otherwise it logs and returns without calling either
        // callback.
        if (connectingDevice == null || characteristic == null) {
            Log.i(TAG, "subscribeToCharacteristic: Skip subscription: device or characteristic is null");
            return;
        }

        // BleManager.notify takes UUID strings, so the service is read from the characteristic
        // itself.
        BluetoothGattService service = characteristic.getService();
        if (service == null) {
            Log.i(TAG, "subscribeToCharacteristic: Characteristic has no service");
            return;
        }

        String serviceUuid = service.getUuid().toString();
        String characteristicUuid = characteristic.getUuid().toString();

        BleManager.getInstance().notify(connectingDevice, serviceUuid, characteristicUuid,
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        Log.i(TAG, "onNotifySuccess: " + characteristicUuid+" ; 主线程:"+ isMainThread());
                        notifySuccess.run(); // 执行具体的成功回调
                    }

                    @Override
                    public void onNotifyFailure(final BleException exception) {
                        Log.i(TAG, "onNotifyFailure Uuid: "+exception.getDescription());
                        notifyFailure.accept(exception);
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // Empty payloads never reach the consumer.
                        if (data == null || data.length == 0) return;
                        characteristicChanged.accept(data); // 执行具体的数据处理
                    }
                });
    }

    /**
     * 处理主通知数据处理
     */
    private void handleMainNotification(byte[] data) {

        if (data == null || data.length == 0) return;
        // The hex text is lower-case with no separators, which the exact comparisons below depend
        // on.
        String hex = HexUtil.formatHexString(data, false);


        // A reply equal to one string in this list pauses writing by clearing the can-write flag
        // of the writer chosen by needSplitHex; the upper-case entries are compared ignoring case.
        // This flag is changed without taking flowLock.
        if(TextUtils.equals("aa01",hex) || TextUtils.equals("5178ae0101001070ff",hex) || TextUtils.equals("2221a800010020e0ff",hex) || TextUtils.equals("2221ae0101001070ff",hex) || TextUtils.equals("2221ae0001000000",hex) || "5178AE01001070FF".equalsIgnoreCase(hex) || "5688A70101000107FF".equalsIgnoreCase(hex)){
            Log.i(TAG, "onCharacteristicChanged: "+"天远 触发流控，停止打印");
            if (needSplitHex) {
                FlowWriteForQ7.setCanWriteFlag(false);//触发流控，停止打印
            } else {
                FlowWrite.setCanWriteFlag(false);//触发流控，停止打印
            }
        }else if(TextUtils.equals("aa00",hex) || TextUtils.equals("5178ae0101000000ff",hex) || TextUtils.equals("2221a80001003090ff",hex) || TextUtils.equals("2221ae0101000000ff",hex) || TextUtils.equals("2221ae0001001000",hex) || "5178AE01000000FF".equalsIgnoreCase(hex) || "5688A70101000000FF".equalsIgnoreCase(hex)){
            // Replies from this list resume writing. The flag is set and one waiter on flowLock is
            // woken, on a new thread, so this notification callback never waits for the lock.
            Log.i(TAG, "onCharacteristicChanged: "+"天远 解除流控， 继续打印");

            Thread thread = new Thread(){
                @Override
                public void run() {
                    synchronized (flowLock){
                        if (needSplitHex) {
                            FlowWriteForQ7.setCanWriteFlag(true);//解除流控打印
                            flowLock.notify();
                        } else {
                            FlowWrite.setCanWriteFlag(true);//解除流控打印
                            flowLock.notify();
                        }
                    }
                }
            };
            thread.start();

        }



        // Created first so that the status check below can add V10GStatus before the common
        // fields.
        JSONObject nodeData = new JSONObject();
        //V10G 的通知
        if (charactristicNotiyFordata != null && hex.startsWith("6572723a") && hex.length() == 16){
            // Each byte becomes an 8-character binary string with the most significant bit first.
            String statusBits1 = hexTobinaryStr(hex.substring(10,12));
            String statusBits2 = hexTobinaryStr(hex.substring(12,14));

            boolean needCancelPrint = false;
            String V10GStatus = "";
            // Index 1 is bit 6: byte 0x40 gives "01000000", which sets the flag.
            if("1".equals(statusBits1.substring(1,2))){
                Log.i(TAG, "onCharacteristicChanged: "+"打印头过热");
                needCancelPrint = true;
                V10GStatus = "guore";

            }

            // Characters 4 and 5 are bits 3 and 2, and both must be set: 0x0C gives "00001100",
            // which matches, while 0x08 does not. When both checks hold, V10GStatus ends as the
            // later value "quezhi".
            if("11".equals(statusBits2.substring(4,6))){
                Log.i(TAG, "onCharacteristicChanged: "+"缺纸");
                needCancelPrint = true;
                V10GStatus = "quezhi";
            }

            // Either condition cancels the running FlowWriteForV10G print under flowLock, on a new
            // thread.
            if(needCancelPrint){
                nodeData.put("V10GStatus", V10GStatus);
                Thread thread = new Thread(){
                    @Override
                    public void run() {
                        synchronized (flowLock){
                            Log.i(TAG, "run: "+"取消打印");
                            FlowWriteForV10G.setCancalPrintFlag(true); //取消打印 需要退出打印
                            flowLock.notify();
                        }
                    }
                };
                thread.start();
            }

        }

        // Every main notification, matched or not, is forwarded as type 100 with its hex text.
        nodeData.put("code", "0");
        nodeData.put("type", "100");// 主notify返回的数据
        nodeData.put("notice", hex);
        nodeData.put("msg", "收到回复内容:" + hex);
        nodeData.put("version", version);
        uni_status_callback(nodeData);
    }

    /**
     * 主通知订阅成功
     */
    private void onMainNotifySuccess() {

        // Each UUID is sent as empty text when its characteristic is missing.
        String nuuid = "";
        String wuuid = "";
        try {
            wuuid = charactristicWriteWithNotResponse != null ? charactristicWriteWithNotResponse.getUuid().toString() : "";
            nuuid = charactristicNotiy != null ? charactristicNotiy.getUuid().toString() : "";
        } catch (Exception e) {

        }

        JSONObject nodeData = new JSONObject();
        nodeData.put("code", "0");
        nodeData.put("type", "108");// 108 订阅成功
        nodeData.put("step", "12");// 步骤
        nodeData.put("msg", "特征订阅成功");
        nodeData.put("w_uuid", wuuid);
        nodeData.put("n_uuid", nuuid);
        nodeData.put("version", version);
        uni_status_callback(nodeData);
    }

    /**
     * 主通知订阅失败
     */
    private void onMainNotifyFailure(BleException exception) {
        // Reports type 105 with the device address under two keys, or with empty strings when no
        // device is set.
        Log.i(TAG, "onNotifyFailure: ");
        String ble_address = "";
        String ble_name = "";
        try {
            if (connectingDevice == null) {
                ble_address = "";
                ble_name = "";
            } else {
                ble_address = connectingDevice.getMac();
                ble_name = connectingDevice.getName();
            }
        } catch (Exception e) {

        }
        JSONObject msg = new JSONObject();
        msg.put("code", "0");
        msg.put("type", "105");//105订阅失败
        msg.put("msg", "订阅失败:" + exception.toString());
        msg.put("step", "13");// 步骤
        msg.put("ble_address", ble_address);
        msg.put("ble_name", ble_name);
        msg.put("ble_mac", ble_address);
        msg.put("version", version);
        uni_status_callback(msg);
    }

    private void handleFf03Notification(byte[] data) {

        Log.i(TAG, "ff03收到通知:" + HexUtil.formatHexString(data, false));

        // The first byte selects the meaning of the payload.
        if (data.length == 0) return;

        String byteHex = byteToHex(data[0]);
        JSONObject nodeData = new JSONObject();


        // For 01, the second byte is an unsigned credit (0x0A gives 10). It is handed to
        // FlowWriteForV10G under flowLock with notify, so a writer waiting for credit wakes. The
        // thread runs at Java's highest priority, 10.
        if("01".equals(byteHex)){
            if(data.length<2)return;

            Thread thread = new Thread(){
                @Override
                public void run() {
                    synchronized (flowLock){
                        FlowWriteForV10G.setCredit(Integer.parseInt(byteToHex(data[1]),16));
                        flowLock.notify();
                    }
                }
            };
            thread.setPriority(10);//设置线程的优先级
            thread.start();

            nodeData.put("data", Integer.parseInt(byteToHex(data[1]),16));


        }else if("02".equals(byteHex)){
            // For 02, bytes 1 and 2 form a little-endian MTU: 02 F4 01 gives "01" + "f4" = 0x01F4
            // = 500.
            int mtu = Integer.parseInt(byteToHex(data[2])+byteToHex(data[1]),16);
            Log.i(TAG, "mtu: "+mtu);

            nodeData.put("data", mtu);
        }

        // Any other first byte still produces a type 211 event, just without "data".
        nodeData.put("code", "0");
        nodeData.put("type", "211"); // 获取到V10g的数据
        nodeData.put("notice", HexUtil.formatHexString(data, false));
        nodeData.put("msg", "ff03收到回复内容:" + HexUtil.formatHexString(data, false));
        nodeData.put("version", version);
        uni_status_callback(nodeData);

    }

    private void handle204aNotification(byte[] data) {

        // Forwards each payload unchanged, as hex text, with type 311.
        JSONObject nodeData = new JSONObject();
        nodeData.put("code", "0");
        nodeData.put("type", "311");// SBC音频文件流
        nodeData.put("notice", HexUtil.formatHexString(data, false));
        nodeData.put("msg", "SBC音频文件流");
        nodeData.put("version", version);
        uni_status_callback(nodeData);
    }

    private void openNotification() {
        // Without a main notify characteristic, nothing is subscribed, secondary characteristics
        // included, and the caller gets type 205.
        if (charactristicNotiy == null) {
            JSONObject nodeData = new JSONObject();
            nodeData.put("code", "0");
            nodeData.put("type", "205");
            nodeData.put("msg", "调用失败openNotification charactristicNotiy 为null");
            nodeData.put("version", version);
            uni_status_callback(nodeData);
            return;
        }

        // 订阅主特征通知
        subscribeToCharacteristic(charactristicNotiy, this::handleMainNotification
                , this::onMainNotifySuccess
                ,this::onMainNotifyFailure);

        // 订阅V10g特性通知
        if (charactristicNotiyFordata != null) {
            // Secondary subscriptions start 300 ms after the main one. When both are resolved,
            // ff03 is used in preference to 204a. The delays run on the main Looper, since the
            // Timer thread of delayOpenNotification has none.
            new Handler(Looper.getMainLooper()).postDelayed(() -> subscribeToCharacteristic(
                    charactristicNotiyFordata,
                    this::handleFf03Notification,
                    ()-> Log.i(TAG, "onNotifySuccess: "+"ff03 订阅成功"),
                    e-> Log.i(TAG, "onNotifyFailure: "+"ff03 订阅失败")
            ), 300);
        } else if (charactristicNotiyForR5Data != null) {
            // Used only when no ff03 characteristic exists; payloads go to handle204aNotification.
            new Handler(Looper.getMainLooper()).postDelayed(() -> subscribeToCharacteristic(
                    charactristicNotiyForR5Data,
                    this::handle204aNotification,
                    ()-> Log.i(TAG, "onNotifySuccess: "+"204a 订阅成功"),
                    e-> Log.i(TAG, "onNotifyFailure: "+"204a 订阅失败")
            ), 300);
        }
    }

    private String hexTobinaryStr(String singleHex){
        // Parses the hex and left-pads the binary form to 8 bits: "05" gives "101" and then
        // "00000101".
        int charToInt = Integer.parseInt(singleHex, 16);
        String binaryString = Integer.toBinaryString(charToInt);
        while (binaryString.length() < 8) {
            binaryString = "0" + binaryString;
        }
        return binaryString;
    }

    /**
     * 延时200毫秒开启通知
     */
    private void delayOpenNotification() {

        // Runs openNotification on a Timer thread 200 ms later. onServicesDiscoveredSuccess calls
        // this right after setMtu, so the subscription is requested after the MTU request.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                openNotification();
            }
        };
        new Timer().schedule(timerTask,200);
    }


    /*************************************注册权限*************************************************************************************************/
    //检测并获取权限
    @UniJSMethod(uiThread = false)
    public void checkPermissions() {

        // With the adapter off, this only logs; no event is sent.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            Log.i(TAG, "checkPermissions: please_open_blue");
            return;

        }

        String[] permissions = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION};
        List<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            // Each granted permission goes to onPermissionGranted, which may start a scan with the
            // last searchName and searchMac. Denied permissions are reported together as type 107.
            if (ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(permission);
            } else {
                deniedPermissions.add(permission);
            }
        }

        if (!deniedPermissions.isEmpty()) {
            Log.i(TAG, "checkPermissions: 被拒绝的权限:" + deniedPermissions.toString());
            JSONObject nodeData = new JSONObject();
            nodeData.put("code", "0");
            nodeData.put("type", "107");// 权限相关
            nodeData.put("msg", "权限检查失败:" + deniedPermissions.toString());
            nodeData.put("version", version);
            uni_status_callback(nodeData);
        }
    }



    //权限通过
    private void onPermissionGranted(String permission) {
        // Only fine location is handled. A scan starts only when the GPS provider is on; otherwise
        // the method just logs.
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                if (!checkGPSIsOpen()) {
                    Log.i(TAG, "onPermissionGranted: 当前手机扫描蓝牙需要打开定位功能");
                    return;
                }
                break;
            default:
                return;
        }

        setScanRule();
        startScan();

    }

    /**
     * 设置扫描规则
     */
    private void setScanRule() {
        // Null or empty filters are left out, so an empty search lists every device. The rule
        // stays in BleManager until it is replaced.
        BleScanRuleConfig.Builder builder = new BleScanRuleConfig.Builder();


        if(searchName != null && searchName.length()!=0){
            builder.setDeviceName(true, searchName); // 是否搜索指定设备名
        }
        if(searchMac != null && searchMac.length()!=0){
            builder.setDeviceMac(searchMac);
        }

        BleScanRuleConfig scanRuleConfig = builder
                .setAutoConnect(false)      // 连接时的autoConnect参数
                .setScanTimeOut(10000)          // 扫描超时时间 10秒
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }

    /**
     * 连接回调
     */
    private BleGattCallback bleGattCallback = new BleGattCallback() {
        // The step numbers label the connection stages: 2 start, 3 connecting, 4 connected, 5
        // discovering, 6 services found, then 7 ready or 8 characteristic search failed.
        @Override
        public void onStartConnect() {
            Log.i(TAG, "onStartConnect: 开始连接; 主线程" + isMainThread());
            JSONObject nodeData = new JSONObject();
            nodeData.put("code", "0");
            nodeData.put("type", "103");// 连接相关
            nodeData.put("step", "2");// 步骤
            nodeData.put("msg", "开始连接");
            nodeData.put("version", version);
            uni_status_callback(nodeData);
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            // is_time_out is true only when the description equals that exact text.
            stateQueryDevce = bleDevice;
            Log.i(TAG, "onConnectFail: 连接失败:" + exception.getDescription());

            JSONObject nodeData = new JSONObject();
            Boolean is_timeout = false;
            if ("Timeout Exception Occurred!".equals(exception.getDescription())) {// 超时的提示
                is_timeout = true;
            }
            // If BleManager still counts the device as connected, it is disconnected and its GATT
            // closed. scanGattConnects then closes any GATT left for the address.
            try{
                if (BleManager.getInstance().isConnected(bleDevice)) {
                    BleManager.getInstance().disconnect(bleDevice);
                    BleManager.getInstance().getBluetoothGatt(bleDevice).close();
                }
            }catch (Exception e){
                Log.i(TAG, "catch onConnectFail: "+e.toString());
            }

            String ble_address = "";
            if(bleDevice!=null ){
                ble_address = bleDevice.getMac();
            }
            scanGattConnects(ble_address);
            // Unlike most events, this one carries no version.
            nodeData.put("code", "0");
            nodeData.put("type", "113");// 连接失败
            nodeData.put("is_time_out", is_timeout);
            nodeData.put("msg", "连接失败:" + exception.getDescription());
            nodeData.put("name", bleDevice != null ? bleDevice.getName() : "");
            nodeData.put("mac", bleDevice != null ? bleDevice.getMac() : "");
            uni_status_callback(nodeData);
        }

        @Override
        public void onConnected(BleDevice bleDevice, BluetoothGatt gatt) {
            // Only reports; characteristics are chosen after discovery.
            stateQueryDevce = bleDevice;
            Log.i(TAG, "onConnected: ");
            JSONObject nodeData = new JSONObject();
            nodeData.put("code", "0");
            nodeData.put("type", "207");// 连接相关
            nodeData.put("step", "4");// 步骤
            nodeData.put("msg", "等待开启服务发现");
            nodeData.put("name", bleDevice != null ? bleDevice.getName() : "");
            nodeData.put("mac", bleDevice != null ? bleDevice.getMac() : "");
            nodeData.put("version", version);
            uni_status_callback(nodeData);
        }

        @Override
        public void onConnecting(BleDevice bleDevice, BluetoothGatt bluetoothGatt) {
            stateQueryDevce = bleDevice;
            JSONObject nodeData = new JSONObject();
            nodeData.put("code", "0");
            nodeData.put("type", "206");// 连接相关
            nodeData.put("step", "3");// 步骤
            nodeData.put("msg", "链接中...");
            nodeData.put("name", bleDevice != null ? bleDevice.getName() : "");
            nodeData.put("mac", bleDevice != null ? bleDevice.getMac() : "");
            nodeData.put("version", version);
            uni_status_callback(nodeData);

        }

        @Override
        public void onServicesDiscoveredSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status, List<BluetoothGattService> serviceList) {

            Log.i(TAG, "onServicesDiscoveredSuccess: ");
            // connectingDevice is set here, before characteristics are found, so a failed
            // characteristic search still leaves a device set.
            connectingDevice = bleDevice;
            //服务发现成功
            StringBuilder serviceListStr = new StringBuilder();
            int serviceSize = 0;
            // Builds a text list of every service and its characteristic UUIDs for the step 6
            // event, skipping null entries.
            if (serviceList != null) {
                serviceSize = serviceList.size();
                for (BluetoothGattService gattService : serviceList) {
                    if (gattService == null) continue;
                    serviceListStr.append("服务" + gattService.getUuid().toString() + "的特征值列表start:");
                    for (BluetoothGattCharacteristic bluetoothGattCharacteristic : gattService.getCharacteristics()) {
                        if (bluetoothGattCharacteristic == null) continue;
                        serviceListStr.append(bluetoothGattCharacteristic.getUuid().toString() + "|");
                    }
                    serviceListStr.append("end;");
                }
            }

            JSONObject nodeData = new JSONObject();
            nodeData.put("code", "0");
            nodeData.put("type", "204");
            nodeData.put("msg", "服务发现成功,开始扫描特征值之前的通知");
            nodeData.put("step", "6");
            nodeData.put("function", "onServicesDiscoveredSuccess");
            nodeData.put("gattserviceSize", serviceSize);
            nodeData.put("serviceList", serviceListStr.toString());
            nodeData.put("name", bleDevice != null ? bleDevice.getName() : "");
            nodeData.put("mac", bleDevice != null ? bleDevice.getMac() : "");
            nodeData.put("version", version);
            uni_status_callback(nodeData);


            // Fills the characteristic fields that the checks below and later prints use.
            getGattService(bleDevice,serviceList);

            nodeData = new JSONObject();
            // "Ready" needs both a notify and a write-without-response characteristic;
            // charactristicWrite and charactristicRead don't count.
            if (charactristicNotiy == null || charactristicWriteWithNotResponse == null) {
                nodeData.put("code", "0");
                nodeData.put("type", "109");
                nodeData.put("msg", "连接成功,特征扫描失败");
                nodeData.put("step", "8");
                nodeData.put("charactristicNotiy", charactristicNotiy != null ? charactristicNotiy.getUuid().toString() : "null");
                nodeData.put("charactristicWriteWithNotResponse", charactristicWriteWithNotResponse != null ? charactristicWriteWithNotResponse.getUuid().toString() : "null");
                nodeData.put("function", "onServicesDiscoveredSuccess");
                nodeData.put("name", bleDevice != null ? bleDevice.getName() : "");
                nodeData.put("mac", bleDevice != null ? bleDevice.getMac() : "");
                nodeData.put("version", version);
                uni_status_callback(nodeData);
            } else {
                nodeData.put("code", "0");
                nodeData.put("type", "102");
                nodeData.put("step", "7");
                nodeData.put("msg", "特征值扫描成功,打印准备就绪");
                nodeData.put("function", "onServicesDiscoveredSuccess");
                nodeData.put("ble_address", connectingDevice.getMac());
                nodeData.put("ble_name", connectingDevice.getName());
                nodeData.put("ble_mac", connectingDevice.getMac());
                nodeData.put("version", version);
                uni_status_callback(nodeData);

                // The MTU request goes first, and the subscription follows 200 ms later through
                // delayOpenNotification; each happens only if connectPrinter asked for it.
                if (isNeedSetMtu) {
                    setMtu(503);
                }


                if (isNeedOpenNotify && charactristicNotiy != null) {
                    nodeData = new JSONObject();
                    nodeData.put("code", "0");
                    nodeData.put("type", "209");
                    nodeData.put("step", "11");
                    nodeData.put("msg", "开始订阅通知回调");
                    nodeData.put("version", version);
                    nodeData.put("name", bleDevice != null ? bleDevice.getName() : "");
                    nodeData.put("mac", bleDevice != null ? bleDevice.getMac() : "");
                    uni_status_callback(nodeData);
                    delayOpenNotification();
                }

            }

        }

        @Override
        public void onServicesDiscoveredFail(BleDevice bleDevice, BleException exception) {
            // Reports type 202 only; connectingDevice and the characteristics are left as they
            // were.
            Log.i(TAG, "onServicesDiscoveredFail: ");
            String ble_address = "";
            String ble_name = "";
            if (bleDevice != null) {
                ble_address = bleDevice.getMac();
                ble_name = bleDevice.getName();
            }

            JSONObject msg = new JSONObject();
            msg.put("code", "0");
            msg.put("type", "202");
            msg.put("msg", "发现服务失败");
            msg.put("function", "onServicesDiscoveredFail");
            msg.put("ble_address", ble_address);
            msg.put("ble_name", ble_name);
            msg.put("ble_mac", ble_address);
            msg.put("version", version);
            uni_status_callback(msg);
        }

        @Override
        public void onServicesDiscovering(BleDevice bleDevice, BluetoothGatt bluetoothGatt, boolean b) {
            JSONObject nodeData = new JSONObject();
            nodeData.put("code", "0");
            nodeData.put("type", "208");
            nodeData.put("step", "5");
            nodeData.put("msg", "开始发现服务");
            nodeData.put("name", bleDevice != null ? bleDevice.getName() : "");
            nodeData.put("mac", bleDevice != null ? bleDevice.getMac() : "");
            nodeData.put("version", version);
            uni_status_callback(nodeData);
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            stateQueryDevce = bleDevice;

            // Any running FlowWriteForV10G loop, and the FlowWrite or FlowWriteForQ7 loop chosen
            // by needSplitHex, are cancelled through flowLock. The GATT is then closed and the
            // fields are cleared, so a later print sees no device.
            Log.i(TAG, "onDisConnected: 连接断开");

            //流控通知处理
            Thread thread = new Thread(){
                @Override
                public void run() {
                    synchronized (flowLock){
                        FlowWriteForV10G.setCancalPrintFlag(true);
                        if (needSplitHex) {
                            FlowWriteForQ7.setCancalPrintFlag(true);//取消打印 需要退出打印
                            flowLock.notify();
                        } else {
                            FlowWrite.setCancalPrintFlag(true);//取消打印 需要退出打印
                            flowLock.notify();
                        }
                    }
                }
            };
            thread.start();

            // BleManager's BleBluetooth wrapper is destroyed only while BleManager still lists the
            // device. The callback's gatt is closed in every case, and errors are only logged.
            try{
                if (BleManager.getInstance().isConnected(bleDevice)) {
                    BleManager.getInstance().getBleBluetooth(bleDevice).destroy();
                }
                gatt.close();
            }catch (Exception e){
                Log.i(TAG, "onDisConnected: "+e.toString());
            }

            String ble_address = "";
            if(bleDevice!=null ){
                ble_address = bleDevice.getMac();
            }
            // Closes any GATT that BleManager still keeps for the address.
            scanGattConnects(ble_address);

            // Also clears the stateQueryDevce that was set at the start of this callback.
            initBleParam();
            JSONObject msg = new JSONObject();
            msg.put("code", "0");
            msg.put("type", "2");
            msg.put("msg", "连接断开了");
            msg.put("function", "onDisConnected");
            msg.put("name", bleDevice != null ? bleDevice.getName() : "");
            msg.put("mac", bleDevice != null ? bleDevice.getMac() : "");
            msg.put("version", version);
            uni_status_callback(msg);

        }

        @Override
        public void onDisConnecting(BleDevice bleDevice, BluetoothGatt bluetoothGatt) {

        }


    };

    private void setMtu(int mtu) {
        // Acts on connectingDevice, so it needs a completed discovery.
        BleManager.getInstance().setMtu(connectingDevice, mtu, new BleMtuChangedCallback() {
            @Override
            public void onSetMTUFailure(BleException exception) {
                Log.i(TAG, "onSetMTUFailure: ");
                JSONObject nodeData = new JSONObject();
                nodeData.put("code", "0");
                nodeData.put("type", "111");
                nodeData.put("step", "9");
                nodeData.put("msg", "设置MTU失败:" + exception.toString());
                nodeData.put("version", version);
                uni_status_callback(nodeData);
            }

            @Override
            public void onMtuChanged(int mtu) {
                Log.i(TAG, "onMtuChanged: " + mtu);
                // Takes 8 bytes off the MTU for the package length: 503 gives 495, and 23 gives
                // 15.
                perPackageLength = mtu - 8;
                JSONObject nodeData = new JSONObject();
                nodeData.put("code", "0");
                nodeData.put("type", "110");// MTU变化回调
                nodeData.put("mtu", mtu);
                nodeData.put("step", "10");// 步骤
                nodeData.put("perPackageLength", perPackageLength);
                nodeData.put("msg", "设置MTU成功");
                nodeData.put("version", version);
                uni_status_callback(nodeData);
            }
        });
    }

    // 蓝牙状态变化监听
    private BroadcastReceiver BluetoothReciever = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered for both the found and the state-change actions, but only state changes
            // are handled. A missing state extra reads as STATE_OFF.
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                Log.i(TAG, "==========此时蓝牙的状态是====22===="+blueState);
                printBTState(blueState);
            }

        }
    };

    // 蓝牙扫描
    private void startScan() {
        // Uses the rule last set by setScanRule.
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                Log.i(TAG, "onScanStarted: " + success + ";主线程：" + isMainThread());
                JSONObject nodeData = new JSONObject();
                nodeData.put("code", "0");
                nodeData.put("type", "99");
                nodeData.put("msg", "开始扫描结果:" + success);
                nodeData.put("version", version);
                uni_status_callback(nodeData);

            }

            @Override
            public void onLeScan(BleDevice bleDevice) {
                super.onLeScan(bleDevice);
                // Devices without a name are skipped. The MAC is sent under three keys along with
                // any FF record data.
                if (TextUtils.isEmpty(bleDevice.getName())) {
                    return;
                }
                String ffValue = "";
                // 解析广播包获取FF里面的数据 | hex
                ffValue = getFFValueFromBroadcast(bleDevice.getScanRecord());
                JSONObject nodeData = new JSONObject();
                nodeData.put("code", "0");
                nodeData.put("flag", "1");
                nodeData.put("type", "4");// 扫描的结果
                nodeData.put("ble_name", bleDevice.getName());
                nodeData.put("ble_address", bleDevice.getMac());
                nodeData.put("uuid", bleDevice.getMac());
                nodeData.put("research_uuid", bleDevice.getMac());
                nodeData.put("FFValue", ffValue);
                nodeData.put("msg", "BLE扫描结果返回");
                nodeData.put("version", version);
                uni_status_callback(nodeData);

            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                if (TextUtils.isEmpty(bleDevice.getName())) {
                    return;
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                Log.i(TAG, "onScanFinished: 扫描结束");
                JSONObject nodeData = new JSONObject();
                nodeData.put("code", "0");
                nodeData.put("type", "106");
                nodeData.put("msg", "BLE扫描结束了");
                nodeData.put("version", version);
                uni_status_callback(nodeData);
            }
        });
    }

    private String getFFValueFromBroadcast(byte[] scanRecord) {
        // Walks the advertising records as length byte, type byte, then data. The first record of
        // type FF with a length above 1 returns its data bytes as upper-case hex joined by spaces:
        // 03 FF 12 34 gives "12 34".
        if (scanRecord == null || scanRecord.length == 0) {
            return "";
        }

        String[] arr = new String[scanRecord.length];
        for (int i = 0; i < scanRecord.length; i++) {
            arr[i] = byteToHex(scanRecord[i]).toUpperCase();
        }

        try {
            // Each step moves past the length byte and its record (dataLen + 1), so a zero length
            // moves one byte. A record that runs past the end throws in arraycopy, and "" is
            // returned.
            for (int i = 0; i < arr.length - 2; ) {
                int dataLen = Integer.parseInt(arr[i], 16);
                if ("FF".equals(arr[i + 1]) && dataLen > 1) {
                    String[] temp = new String[dataLen - 1];
                    System.arraycopy(arr, i + 2, temp, 0, temp.length);
                    return String.join(" ", temp);
                }
                i += (dataLen + 1);
            }
        } catch (Exception e) {
            return "";
        }

        return "";
    }


    /*******************************************************************************************************************
     * 工具方法区域
     */


    // 字节转16 进制字符串
    private String byteToHex(byte b) {
        // The mask makes the byte unsigned: -1 gives "ff", and 5 gives "05".
        String hex = Integer.toHexString(b & 0xFF);
        return hex.length() < 2 ? '0' + hex : hex;
    }


    private boolean checkGPSIsOpen() {
        // Only the GPS provider counts, and a missing LocationManager counts as off.
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        return locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
    }


    /*******************************************************************************************************************
     * 监听
     */

    private void uni_status_callback(JSONObject jsonObject) {
        // invokeAndKeepAlive keeps the JS callback usable for repeated events; failures are only
        // logged.
        if (status_changed_callback != null) {
            try {
                status_changed_callback.invokeAndKeepAlive(jsonObject);
            } catch (Exception e) {
                Log.i(TAG, "uni_status_callback: " + e.toString());
            }
        }
    }

    private boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }


    /*******************************************************************************************************************
     * 初始化部分
     */


    private void initBleParam() {
        // Forgets the device and characteristics without disconnecting; perPackageLength and the
        // option flags are kept.
        connectingDevice = null;
        stateQueryDevce = null;
        charactristicNotiy = null;
        charactristicWrite = null;
        charactristicRead = null;
        charactristicWriteWithNotResponse = null;
        charactristicNotiyFordata = null;
        charactristicNotiyForR5Data = null;
        charactristicWriteWithNotResponseForCmd = null;
    }


    /********************************************************************************************************************
     * 监听
     */

    private void register_bluethooth_Broadcast() {
        // The receiver stays registered until destroy.
        IntentFilter scanFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        scanFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(BluetoothReciever, scanFilter);
    }


    /**
     * 蓝牙状态改变
     */
    private void printBTState(int blueState) {
        // Every branch gives a non-empty stateString, so a type 203 event is always sent.
        String stateString = "";
        switch (blueState) {
            case BluetoothAdapter.STATE_TURNING_ON:
                Log.i(TAG, "=====蓝牙状态:正在打开======" + blueState);
                stateString = "正在打开";
                break;
            case BluetoothAdapter.STATE_ON:
                Log.i(TAG, "=========蓝牙状态:已打开=========" + blueState);
                stateString = "已打开";
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                Log.i(TAG, "========蓝牙状态:正在关闭==============" + blueState);
                stateString = "正在关闭";
                break;
            case BluetoothAdapter.STATE_OFF:
                // 蓝牙关闭后清空连接参数并重新打开蓝牙
                initBleParam();
                // Together with connectPrinterNext and CloseBleAdapter, this turns any switch-off
                // into a restart.
                BleManager.getInstance().enableBluetooth();
                stateString = "已关闭";
                Log.i(TAG, "============蓝牙状态:已关闭===========" + blueState);
                break;
            default:
                stateString = String.valueOf(blueState);
                Log.i(TAG, "=========蓝牙状态=========" + blueState);

        }

        if (!"".equals(stateString)) {
            Log.i(TAG, "printBTState: " + stateString);
            JSONObject msg = new JSONObject();
            msg.put("code", "0");
            msg.put("type", "203");
            msg.put("msg", "蓝牙状态");
            msg.put("status_code", blueState);
            msg.put("status", stateString);
            msg.put("version", version);
            uni_status_callback(msg);
        }

    }


    @Override
    public void destroy() {

        // The receiver is unregistered first. The discovered device's disconnect and GATT close
        // are posted to the UI thread, then every connection is dropped and BleManager is
        // destroyed.
        try {
            mContext.unregisterReceiver(BluetoothReciever);
            if (connectingDevice != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BleManager.getInstance().disconnect(connectingDevice);
                        BluetoothGatt bluetoothGatt = BleManager.getInstance().getBluetoothGatt(connectingDevice);
                        if (bluetoothGatt != null) bluetoothGatt.close();
                    }
                });
            }
            BleManager.getInstance().disconnectAllDevice();
            BleManager.getInstance().destroy();

        }catch (Exception e){
            // After any failure, BleManager is still destroyed and unregistering is tried again,
            // ignoring its own error.
            BleManager.getInstance().destroy();
            try { mContext.unregisterReceiver(BluetoothReciever); } catch (Exception ignored) { }
            Log.i(TAG, "destroy: "+e.toString());
        }


        Log.i(TAG, "destroy: ");
    }

}
