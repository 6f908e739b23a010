/*
 * Bridges a Bluetooth LE printer to uni-app JavaScript through the FastBle BleManager singleton.
 * init must run first: it stores the keep-alive JS callback, the Activity and the shared flowLock,
 * registers the adapter-state receiver and hands the lock to FlowWriteV2. searchBlePrinter scans,
 * and connectPrinter drops any old device and connects. The BleGattCallback then reports each
 * stage as JSON with type and step codes, picks the notify and write characteristics, and
 * optionally sets the MTU and subscribes. Printing queues hex data on FlowWriteV2, and
 * notification packets pause or resume it through flowLock; initBleParam clears per-connection
 * state.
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
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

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
import com.obraren.ytbbleplugin.utils.FlowWriteV2;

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
 * Holds at most one active printer connection. connectingDevice and the characteristic fields
 * describe it, and initBleParam clears them together. Most results reach JS through the keep-alive
 * callback stored by init, not through the callback passed to each method.
 */
public class ytbBleFastV2Module extends UniDestroyableModule {

    private String version = "20240122";
    private String TAG = "YinTiBaoV2";
    /**
     * Keep-alive callback set by init. uni_status_callback drops events silently while it is null,
     * so events raised before init are lost.
     */
    private UniJSCallback status_changed_callback;

    /**
     * Scan filters set by searchBlePrinter. An empty or null value means no filter in setScanRule,
     * and onPermissionGranted reuses whatever values are left here.
     */
    private String searchMac;
    private String searchName;
    /**
     * Both are set in init by casting the SDK context to Activity, so a non-Activity context makes
     * init throw. Every runOnUiThread call in this class depends on activity being set.
     */
    private Context mContext;
    private Activity activity;

    //当前连接着的蓝牙设备
    private BleDevice connectingDevice;
    //新增一个状态查询的bled
    private BleDevice stateQueryDevce;

    //订阅特征
    private BluetoothGattCharacteristic charactristicNotiy;
    //读特征
    private BluetoothGattCharacteristic charactristicRead;
    //写特征
    private BluetoothGattCharacteristic charactristicWrite;
    //无回包写特征
    private BluetoothGattCharacteristic charactristicWriteWithNotResponse;
    //命令通道的无回包写特征
    private BluetoothGattCharacteristic charactristicWriteWithNotResponseForCmd;

    //记录当前连接的设备地址
    private String mConnectingBleAddress;
    //记录当前连接设备名称
    private String mConnectingBleName;

    /**
     * These default to true, but connectPrinter overwrites both and uses false when the option is
     * missing. After any connectPrinter call they are therefore off unless the caller asks for
     * them.
     */
    private Boolean isNeedSetMtu = true;
    private Boolean isNeedOpenNotify = true;
    /**
     * Retry count, delay between retries in ms, and connection timeout in ms, all handed to
     * BleManager by connect. connectPrinter replaces them on every call with the options or with
     * 5, 3000 and 3000.
     */
    private int mReConnectCount = 5;
    private long mPerConnectTime = 3000;
    private long mOverTime = 3000;
    /**
     * Chunk length used by printCmdFromHexstring when no package_length is given. onMtuChanged
     * sets it to mtu minus 8, so an accepted MTU of 503 gives 495. initBleParam does not reset it,
     * so the value carries over to later connections.
     */
    private int perPackageLength = 20;

    /**
     * BLE GATT SDK中 用于监听设备的连接状态的接口
     */
    private BleGattCallback bleGattCallback = new BleGattCallback() {
        // Connection events carry increasing step numbers. Step 1 is sent by connectPrinter, then
        // 2 start, 3 connecting, 4 connected, 5 discovering, 6 services found, and 7 or 8 for the
        // characteristic check. Steps 9 to 13 cover the MTU and subscription.
        @Override
        public void onStartConnect() {
            Log.i(TAG, "onStartConnect: 开始连接; 主线程" + isMainThread());
            JSONObject status = new JSONObject();
            status.put("code", "0");
            status.put("type", "103");
            status.put("step", "2");
            status.put("msg", "开始连接");
            status.put("version", version);
            uni_status_callback(status);
        }

        @Override
        public void onConnectFail(final BleDevice bleDevice, BleException exception) {
            // stateQueryDevce is updated by most connection callbacks, including failures.
            // queryConnectStatus can therefore report on the last device seen even when no usable
            // connection exists.
            stateQueryDevce = bleDevice;
            Log.i(TAG, "onConnectFail: 连接失败:" + exception.getDescription());

            JSONObject status = new JSONObject();
            // A timeout is recognised only by an exact match on the exception description text.
            // Any other wording is reported with is_time_out false.
            Boolean is_timeout = false;
            //判断是不是连接超时
            if ("Timeout Exception Occurred!".equals(exception.getDescription())) {
                is_timeout = true;
            }

            //假如当前有连接着的，断开连接
            try {
                // If the library still counts the device as connected, it disconnects and closes
                // the GATT. Any exception here, such as a null GATT, is logged and swallowed so
                // the failure event still reaches JS.
                if (BleManager.getInstance().isConnected(bleDevice)){
                    BleManager.getInstance().disconnect(bleDevice);
                    BluetoothGatt bluetoothGatt = BleManager.getInstance().getBluetoothGatt(bleDevice); //获取当前设备的Gatt连接
                    bluetoothGatt.close(); //关闭连接
                }
            } catch (Exception e) {
                Log.i(TAG, "catch onConnectFail: " + e.toString());
            }

            String connectMac = "";
            if (bleDevice != null){
                connectMac = bleDevice.getMac();
            }
           // Closes any GATT the library still holds for this address, on the UI thread. When the
           // device is null the mac stays empty and scanGattConnects does nothing.
           scanGattConnects(connectMac);
            status.put("code", "0");
            status.put("type", "113");
            status.put("is_time_out", is_timeout);
            status.put("msg", "连接失败:" + exception.getDescription());
            status.put("name", bleDevice != null ? bleDevice.getName() : "");
            status.put("mac", bleDevice != null ? bleDevice.getMac() : "");
            uni_status_callback(status);
        }

        @Override
        public void onConnected(BleDevice bleDevice, BluetoothGatt gatt) {
            // connectingDevice is not set here; it is set only in onServicesDiscoveredSuccess.
            // Until discovery succeeds, printCmdFromHexstring refuses to write and setMtu has no
            // device.
            stateQueryDevce = bleDevice;
            Log.i(TAG, "onConnected: ");
            JSONObject status = new JSONObject();
            status.put("code", "0");
            status.put("type", "207");
            status.put("step", "4");
            status.put("msg", "等待开启服务发现");
            status.put("name", bleDevice != null ? bleDevice.getName() : "");
            status.put("mac", bleDevice != null ? bleDevice.getMac() : "");
            status.put("version", version);
            uni_status_callback(status);
        }

        @Override
        public void onConnecting(BleDevice bleDevice, BluetoothGatt gatt) {
            stateQueryDevce = bleDevice;
            JSONObject status = new JSONObject();
            status.put("code", "0");
            status.put("type", "206");
            status.put("step", "3");
            status.put("msg", "链接中...");
            status.put("name", bleDevice != null ? bleDevice.getName() : "");
            status.put("mac", bleDevice != null ? bleDevice.getMac() : "");
            status.put("version", version);
            uni_status_callback(status);
        }

        @Override
        public void onServicesDiscoveredSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status, List<BluetoothGattService> serviceList) {
            Log.i(TAG, "onServicesDiscoveredSuccess: ");

            //失败为连接失败，成功则为连接成功
            connectingDevice = bleDevice;

            // Points FlowWriteV2 at the device just discovered, so data queued later is written to
            // this connection.
            FlowWriteV2.getInstance().setmDevice(connectingDevice);
            // Builds a readable inventory for JS that lists each service UUID followed by its
            // characteristic UUIDs separated by "|" and closed with "end;". Null services or
            // characteristics are skipped, and a null list yields a size of 0 and an empty string.
            Integer gattserviceSize = 0;
            StringBuilder gattServiceStrBuilder = new StringBuilder();
            if (serviceList!=null){
                gattserviceSize = serviceList.size();
                for (BluetoothGattService gattService: serviceList) {
                    if (gattService == null) {
                        continue;
                    }
                    gattServiceStrBuilder.append("服务"+ gattService.getUuid().toString() +"的特征值列表start:");
                    for (BluetoothGattCharacteristic gattCharacteristic: gattService.getCharacteristics()) {
                        if (gattCharacteristic == null) {
                            continue;
                        }
                        gattServiceStrBuilder.append(gattCharacteristic.getUuid().toString()+"|");
                    }
                    gattServiceStrBuilder.append("end;");
                }
            }

            //建立服务完成后，开始回调
            JSONObject json = new JSONObject();
            json.put("code", "0");
            json.put("type", "204");
            json.put("msg", "服务发现成功,开始扫描特征值之前的通知");
            json.put("step", "6");
            json.put("function", "onServicesDiscoveredSuccess");
            json.put("gattserviceSize", gattserviceSize);
            json.put("serviceList", gattServiceStrBuilder.toString());
            json.put("name", bleDevice !=null ? bleDevice.getName() : "");
            json.put("mac", bleDevice !=null ? bleDevice.getMac() : "");
            json.put("version", version);
            // getGattService runs after this event and fills the characteristic fields. The check
            // below therefore reflects what was found for this device, because initBleParam
            // cleared the fields before connecting.
            uni_status_callback(json);

            //扫描特征值
            getGattService(bleDevice, serviceList);

            //判断当前Notiy是否存在
            JSONObject status_body = new JSONObject();
            // The link counts as ready only when both a notify and a write-without-response
            // characteristic were found; the command channel is optional. Otherwise type 109
            // reports which of the two UUIDs is "null".
            if (charactristicNotiy !=  null && charactristicWriteWithNotResponse!= null){
                status_body.put("code", "0");
                status_body.put("type", "102");
                status_body.put("step", "7");
                status_body.put("msg", "特征值扫描成功,打印准备就绪");
                status_body.put("function", "onServicesDiscoveredSuccess");
                status_body.put("ble_address", connectingDevice.getMac());
                status_body.put("ble_name", connectingDevice.getName());
                status_body.put("ble_mac", connectingDevice.getMac());
                status_body.put("version", version);
                uni_status_callback(status_body);

                // Calls the private setMtu on the callback thread with 503. The result arrives
                // later as type 110 or 111, and success changes perPackageLength.
                if (isNeedSetMtu) {
                    setMtu(503);
                }

                if (isNeedOpenNotify) {
                    if (charactristicNotiy != null) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("code", "0");
                        jsonObject.put("type", "209");
                        jsonObject.put("step", "11");
                        jsonObject.put("msg", "开始订阅通知回调");
                        jsonObject.put("version", version);
                        jsonObject.put("name", bleDevice != null ? bleDevice.getName() : "");
                        jsonObject.put("mac", bleDevice != null ? bleDevice.getMac() : "");
                        uni_status_callback(jsonObject);

                        // The subscription is not made inline; it runs 200 ms later on a Timer
                        // thread through delayOpenNotification.
                        delayOpenNotification();
                    }
                }
            }else{
                status_body.put("code", "0");
                status_body.put("type", "109");
                status_body.put("msg", "连接成功,特征扫描失败");
                status_body.put("step", "8");
                status_body.put("charactristicNotiy", charactristicNotiy != null? charactristicNotiy.getUuid().toString()  : "null");
                status_body.put("charactristicWriteWithNotResponse", charactristicWriteWithNotResponse != null ? charactristicWriteWithNotResponse.getUuid().toString() : "null");
                status_body.put("function", "onServicesDiscoveredSuccess");
                status_body.put("name", bleDevice != null ? bleDevice.getName() : "" );
                status_body.put("mac", bleDevice != null ? bleDevice.getMac() : "");
                status_body.put("version", version);
                uni_status_callback(status_body);
            }
        }

        @Override
        public void onServicesDiscoveredFail(BleDevice bleDevice, BleException exception) {
            // Only reports type 202. Unlike onConnectFail, it neither closes the GATT nor clears
            // any state.
            Log.i(TAG, "onServicesDiscoveredFail: ");
            JSONObject status = new JSONObject();
            String device_mac = "";
            String device_name = "";
            if (bleDevice !=null){
                device_mac = bleDevice.getMac();
                device_name = bleDevice.getName();
            }
            status.put("code", "0");
            status.put("type", "202");
            status.put("msg", "发现服务失败");
            status.put("function", "onServicesDiscoveredFail");
            status.put("ble_address", device_mac);
            status.put("ble_name", device_name);
            status.put("ble_mac", device_mac);
            status.put("version", version);
            uni_status_callback(status);
        }

        @Override
        public void onServicesDiscovering(BleDevice bleDevice, BluetoothGatt bluetoothGatt, boolean flags) {
            // Step 5, raised when service discovery begins.
            JSONObject status = new JSONObject();
            status.put("code", "0");
            status.put("type", "208");
            status.put("step", "5");
            status.put("msg", "开始发现服务");
            status.put("name", bleDevice != null ? bleDevice.getName() : "" );
            status.put("mac", bleDevice != null ? bleDevice.getMac() : "");
            status.put("version", version);
            uni_status_callback(status);
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, final BleDevice bleDevice, BluetoothGatt gatt, int status) {
            // Also records the device so queryConnectStatus can report its now-disconnected state.
            // Shortly after, initBleParam clears it again.
            stateQueryDevce = bleDevice;

            Log.i(TAG, "onDisConnected: 连接断开");
            // Empties the FlowWriteV2 queue on a separate thread while holding flowLock. notify
            // then wakes one thread waiting on the shared lock, if any, so it sees the empty
            // queue.
            Thread t = new Thread() {
                @Override
                public void run() {
                    synchronized (flowLock) {
                        FlowWriteV2.getInstance().clearDataQueue();
                        flowLock.notify();
                    }
                }
            };
            t.start();

            // If the library still counts the device as connected, its BleBluetooth is destroyed;
            // the GATT passed in is then closed. Exceptions, including a null gatt, are logged and
            // ignored.
            try {
                //调用 BluetoothGatt 的 close() 方法来释放资源
                if (BleManager.getInstance().isConnected(bleDevice)) {
                    BleManager.getInstance().getBleBluetooth(bleDevice).destroy();
                }
                gatt.close();
            } catch (Exception exception) {
                Log.i(TAG, "onDisConnected: " + exception.toString());
            }

            String connectMac = "";
            if (bleDevice != null) {
                connectMac = bleDevice.getMac();
            }
            scanGattConnects(connectMac);
            // Clears connectingDevice and every characteristic field, so a print request after a
            // disconnect gets "打印机已断开" instead of writing to a stale characteristic.
            initBleParam();
            JSONObject json = new JSONObject();
            json.put("code", "0");
            json.put("type", "2");
            json.put("msg", "连接断开了");
            json.put("function", "onDisConnected");
            json.put("name", bleDevice != null ? bleDevice.getName() : "" );
            json.put("mac", bleDevice != null ? bleDevice.getMac() : "");
            json.put("version", version);
            uni_status_callback(json);
        }

        // No event is sent for the disconnecting stage; only onDisConnected reports.
        @Override
        public void onDisConnecting(BleDevice bleDevice, BluetoothGatt bluetoothGatt) {

        }
    };

    /**
     * Registered in init for ACTION_FOUND and ACTION_STATE_CHANGED, but only state changes are
     * handled. A missing EXTRA_STATE defaults to STATE_OFF, which printBTState treats as the
     * adapter being off.
     */
    private BroadcastReceiver BluetoothReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                Log.i(TAG, "==========此时蓝牙的状态是====22===="+state);
                printBTState(state);
            }}
    };

    /**
     * 分包写入的结果回调，将写入进度、失败、取消和参数错误通知给js
     */
    private WTXWriteCallback wtxWriteCallback = new WTXWriteCallback() {
        // Progress for one written chunk. writeLenght is the length of the hex string, which is
        // twice the byte count, so a 20-byte chunk reports 40.
        @Override
        public void onWriteSuccess(int current, int total, byte[] justWrite) {
            JSONObject status = new JSONObject();
            status.put("code", "0");
            status.put("type", "101");
            status.put("msg", "打印包相关的数据");
            status.put("totalPackages", total);
            status.put("currentIndex", current);
            status.put("writeLenght", HexUtil.formatHexString(justWrite, false).length());
            uni_status_callback(status);
        }

        @Override
        public void onWriteFailure(BleException exception) {
            // Write failures are reported as type 51, and connection state is left unchanged.
            Log.i(TAG, "onWriteFailure: " + exception.toString());
            JSONObject status = new JSONObject();
            status.put("code", "0");
            status.put("type", "51");
            status.put("msg", "打印失败:" + exception.getDescription());
            status.put("version", version);
            uni_status_callback(status);
        }

        @Override
        public void onCancalPrintSuccess() {
            // Type 52 is also sent directly by cancelPrint, so JS may receive it from either
            // source.
            Log.i(TAG, "onCancalPrintSuccess3: ");
            JSONObject status = new JSONObject();
            status.put("code", "0");
            status.put("type", "52");
            status.put("msg", "已取消打印");
            status.put("version", version);
            uni_status_callback(status);
        }

        @Override
        public void onParamsError(String msg) {
            // Reports type 53 with the message FlowWriteV2 supplied for bad write parameters.
            Log.i(TAG, "onParamsError: " + msg);
            JSONObject status = new JSONObject();
            status.put("code", "0");
            status.put("type", "53");
            status.put("msg", "请求参数错误:" + msg);
            status.put("version", version);
            uni_status_callback(status);
        }
    };


    //流控锁，与FlowWriteV2共用
    private Object flowLock;

    /**
     * 初始化BLE模块
     *
     * @param options
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void init(JSONObject options, UniJSCallback callback) {
        // Must run before every other method, since mContext, activity and flowLock are null until
        // it does.
        Log.i(TAG, "init: ");

        status_changed_callback = callback;
        mContext = mUniSDKInstance.getContext();
        activity = (Activity) mContext;

        // A new lock object is created on each init and handed to FlowWriteV2 below. This module
        // and the writer must synchronize on the same object for the wait and notify calls to
        // meet.
        flowLock = new Object();

        // Registration uses mContext, so it has to follow the context assignment above.
        register_bluethooth_Broadcast();

        FlowWriteV2.getInstance().init(flowLock, wtxWriteCallback);
        // Logs how many devices the library already holds before any connection is made by this
        // module.
        Log.i(TAG, "init: " + BleManager.getInstance().getAllConnectedDevice().size());

        Log.i(TAG, "初始化 完毕!!");
        JSONObject status = new JSONObject();
        status.put("code", "0");
        status.put("type", "0");
        status.put("msg", "BLE初始化成功");
        status.put("version", version);
        uni_status_callback(status);
    }

    /**
     * 修改BLE 超时相关的参数
     *
     * @param options
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void retConfig(JSONObject options, UniJSCallback callback) {
        // Sets the library-wide operation timeout, defaulting to 7000 ms when the key is absent.
        // Unlike most methods, it answers through the passed callback.
        int operateTimeout = 7000;
        if (options.containsKey("operateTimeout")) {
            operateTimeout = options.getIntValue("operateTimeout");
        }
        BleManager.getInstance().setOperateTimeout(operateTimeout);
        JSONObject status = new JSONObject();
        status.put("code", "0");
        status.put("msg", "setOperateTimeout sucess");
        status.put("version", version);
        callback.invoke(status);
    }

    @UniJSMethod(uiThread = false)
    public void initBle(JSONObject options, UniJSCallback callback) {
        // Applies the default library configuration and never invokes the callback.
        initBle();
    }


    @UniJSMethod(uiThread = false)
    public void reInitBLe(JSONObject options, UniJSCallback callback) {
        // Restores the library defaults and clears per-connection state without disconnecting
        // anything. The outcome goes to the passed callback with code "-1" if either step throws.
        String msg = "";
        String status = "";
        try {
            initBle();
            initBleParam();
            msg = "重新初始化成功";
            status = "0";
        } catch (Exception exception) {
            msg = "重新初始化失败:" + exception.toString();
            status = "-1";
        }

        JSONObject status_body = new JSONObject();
        status_body.put("code", status);
        status_body.put("msg", msg);
        status_body.put("version", version);
        callback.invoke(status_body);
    }

    @UniJSMethod(uiThread = false)
    public void searchBlePrinter(JSONObject options, UniJSCallback callback) {
        // Filters are reset on every call, so a filter from an earlier search does not carry over
        // when the key is omitted.
        searchMac = "";
        searchName = "";
        if (options.containsKey("searchMac")) {
            searchMac = options.getString("searchMac");
        }
        if (options.containsKey("searchName")) {
            searchName = options.getString("searchName");
        }

        // The rule must be installed before startScan, because the library reads it when the scan
        // begins. Results arrive only through the keep-alive callback; the passed callback is
        // never invoked.
        setScanRule();
        startScan();
    }

    @UniJSMethod(uiThread = false)
    public void connectPrinter(JSONObject options, UniJSCallback callback) {
        // Each of the three timing values falls back to its default when absent. A previous call's
        // value is replaced, not kept.
        int reConnectCount = 5;
        if (options.containsKey("reConnectCount")) {
            reConnectCount = options.getIntValue("reConnectCount");
        }
        mReConnectCount = reConnectCount;

        long perConnectTime = 3000;
        if (options.containsKey("perConnectTime")) {
            perConnectTime = options.getLongValue("perConnectTime");
        }
        mPerConnectTime = perConnectTime;

        long overTime = 3000;
        if (options.containsKey("overTime")) {
            overTime = options.getLongValue("overTime");
        }
        mOverTime = overTime;

        // The target address. It is passed unchanged to connectPrinterNext, which compares it
        // against addresses the system reports as connected.
        final String ble_address = options.getString("address");
        mConnectingBleAddress = ble_address;

        String ble_name = null;
        if (options.containsKey("bleName")) {
            ble_name = options.getString("bleName");
        }
        mConnectingBleName = ble_name;

        // Defaults to false here even though the field starts as true. Omitting the key disables
        // the MTU change for this connection.
        boolean isNeedSetMtu = false;
        if (options.containsKey("isNeedSetMtu")) {
            isNeedSetMtu = options.getBoolean("isNeedSetMtu");
        }
        this.isNeedSetMtu = isNeedSetMtu;

        boolean isNeedOpenNotify = false;
        if (options.containsKey("isNeedOpenNotify")) {
            isNeedOpenNotify = options.getBoolean("isNeedOpenNotify");
        }
        this.isNeedOpenNotify = isNeedOpenNotify;

        // Stops any running scan before connecting. If a device is already connected, it is
        // disconnected and the new connect is delayed, giving the old link time to tear down.
        boolean isTrigReconnet = false;
        try {
            BleManager.getInstance().cancelScan();
            if (connectingDevice != null) {
                isTrigReconnet = true;
                //先断开当前连接着的设备
                BleManager.getInstance().disconnect(connectingDevice);
            }
        } catch (Exception exception) {
            Log.i(TAG, "connectPrinter: try catch" + exception.toString());
        }
        Log.i(TAG, "connectPrinter: " + (connectingDevice == null ? "connectingDevice为空" : "connectingDevice存在"));
        // Clears state from the old device so its characteristics cannot be reused. onDisConnected
        // for the old device will clear the state again when it arrives.
        initBleParam();
        //断开了旧连接时，延时后再连接
        if (isTrigReconnet) {
            // Delayed path: connectPrinterNext runs 800 ms later on a Timer thread, and the step 1
            // event below is sent at once whatever that call later returns.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.i(TAG, "run: 延时执行了");
                    connectPrinterNext(ble_address);
                }
            }, 800);
        } else {
            // Immediate path: if connectPrinterNext turned the adapter off instead of connecting,
            // the step 1 event is skipped and JS sees only type 210.
            if (!connectPrinterNext(ble_address)) {
                return;
            }
        }

        JSONObject status = new JSONObject();
        status.put("code", "0");
        status.put("step", "1");
        status.put("msg", "链接请求已发送");
        status.put("version", version);
        uni_status_callback(status);
    }

    private void scanGattConnects(final String ble_address) {
        // Null or empty addresses are ignored. Otherwise the cleanup runs on the UI thread, and
        // every exception inside it is swallowed.
        if (ble_address != null && !"".equals(ble_address)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A new BleDevice wrapper is built just to look up the library's GATT for
                        // this address. The other constructor arguments are placeholders that the
                        // lookup does not use.
                        BluetoothDevice device = BleManager.getInstance().getBluetoothAdapter().getRemoteDevice(ble_address);
                        //根据当前设备获取当前的Gatt连接
                        BleDevice currentConnectBleDevice = new BleDevice(device, 0, null, 0);
                        BluetoothGatt gatt = BleManager.getInstance().getBluetoothGatt(currentConnectBleDevice); //获取当前设备的Gatt连接
                        if (gatt != null) {
                            // getConnectedDevice keeps only devices whose hidden isConnected
                            // reports true. The GATT is disconnected only if this address is among
                            // them, but it is closed in either case.
                            Set<BluetoothDevice> connectedDevices = getConnectedDevice(); //获取当前Gatt连接的所有设备
                            if (connectedDevices != null && connectedDevices.size() > 0) {
                                for (BluetoothDevice connectedDevice : connectedDevices) { //遍历所有连接的设备
                                    if (connectedDevice.getAddress().equals(ble_address)) { //判断是否为当前要断开的设备
                                        gatt.disconnect();
                                    }
                                }
                            }
                            gatt.close(); //关闭连接
                        }
                    } catch (Exception exception) {

                    }
                }
            });
        }
    }

    /**
     * 假如当前蓝牙有这个蓝牙的连接，先重启蓝牙
     *
     * @param ble_address
     * @return
     */
    private Boolean connectPrinterNext(String ble_address) {
        // Finds out whether the system already holds a connection to this address, possibly one
        // not made through this library. getConnectedDevice may also list bonded devices that
        // report themselves connected.
        Set<BluetoothDevice> connectedDevices = getConnectedDevice();
        boolean isCurConneced = false;
        for (BluetoothDevice device : connectedDevices) {
            if (device.getAddress() != null && !"".equals(device.getAddress()) && ble_address.equals(device.getAddress())) {
                isCurConneced = true;
                break;
            }
        }
        // In that case the whole adapter is switched off and false is returned without connecting.
        // The resulting STATE_OFF broadcast makes printBTState re-enable the adapter, but no
        // connect is issued on this path, so JS has to call connectPrinter again.
        if (isCurConneced) {
            BleManager.getInstance().disableBluetooth();

            JSONObject status = new JSONObject();
            status.put("code", "0");
            status.put("type", "210");
            status.put("msg", "开始重启蓝牙");
            status.put("version", version);
            uni_status_callback(status);

            return false;
        }
        // Closes any leftover library GATT for the address, then posts the connect to the UI
        // thread with the retry settings stored by connectPrinter.
        scanGattConnects(ble_address);
        connect(mReConnectCount, mPerConnectTime, mOverTime, ble_address);
        return true;
    }

    /**
     * 设置MTU的信号
     *
     * @param options
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void setMtu(JSONObject options, UniJSCallback callback) {
        // Defaults to 503 when no mtu is given. The request is posted to the UI thread and needs
        // connectingDevice, so it only works after service discovery.
        int mtu = 503;
        if (options.containsKey("mtu")) {
            mtu = options.getIntValue("mtu");
        }
        final int finalMtu = mtu;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setMtu(finalMtu);
            }
        });

        // This only confirms the request was posted, via the keep-alive callback rather than the
        // passed one. The outcome arrives later as type 110 or 111.
        JSONObject status = new JSONObject();
        status.put("code", "0");
        status.put("msg", "修改MTU请求已发送");
        status.put("version", version);
        uni_status_callback(status);
    }

    @UniJSMethod(uiThread = false)
    public void printCmdFromHexstring(JSONObject options, UniJSCallback callback) {
        // fastjson getIntValue yields 0 when speed is missing. hex_cmd is needed, because its
        // length is logged below.
        int speed = options.getIntValue("speed");
        String hex_print_cmd = options.getString("hex_cmd");

        Boolean is_command = false;
        if (options.containsKey("is_command")) {
            is_command = options.getBoolean("is_command");
        }

        // An explicit package_length overrides the chunk length derived from the MTU, for this
        // call only.
        int currentPerPackageLegnth = perPackageLength;
        if (options.containsKey("package_length")) {
            currentPerPackageLegnth = options.getIntValue("package_length");
        }

        JSONObject status = new JSONObject();
        // Refuses to queue data until service discovery has set connectingDevice. This case still
        // returns code "0", so JS must check the message.
        if (connectingDevice == null) {
            status.put("code", "0");
            status.put("msg", "打印机已断开");
            status.put("version", version);
            callback.invoke(status);
            return;
        }
        //压入打印内容
        Log.i(TAG, "printCmdFromHexstring: 开始写入" + " 速到:" + speed + ";hex length:" + hex_print_cmd.length() + "perpkgleng:" + currentPerPackageLegnth);

        //判断下当前是不是发送命令模式，
        BluetoothGattCharacteristic characteristic2Write = charactristicWriteWithNotResponse;
        // Command mode writes to the separate command characteristic only if one was found, which
        // happens only for "MXW" names. Otherwise it falls back to the ordinary
        // write-without-response characteristic.
        if (is_command) {
            //使用能写入命令通道
            if (charactristicWriteWithNotResponseForCmd != null)
                characteristic2Write = charactristicWriteWithNotResponseForCmd;
        }

        //每个数据包的大小由package_length或MTU决定
        FlowWriteV2.getInstance().addWriteData(hex_print_cmd, characteristic2Write, currentPerPackageLegnth, speed);

        // Returned once the data is queued, before anything is written. Progress and failures
        // arrive later as types 101 and 51.
        status.put("code", "0");
        status.put("msg", "开始打印了");
        status.put("packageLength", currentPerPackageLegnth);
        status.put("characteristic", characteristic2Write != null ? characteristic2Write.getUuid().toString() : "");
        status.put("speed", speed);
        status.put("version", version);

        callback.invoke(status);
    }

    /**
     * 主动断开连接
     *
     * @param options
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void disconnectPrinter(JSONObject options, UniJSCallback callback) {
        // Runs on the UI thread. Without a known device, every library connection is dropped
        // instead. Errors are ignored, and the reply goes through the keep-alive callback.
        try {
            if (connectingDevice != null) {
                BleManager.getInstance().disconnect(connectingDevice);
            } else {
                //直接断开所有连接
                BleManager.getInstance().disconnectAllDevice();
            }
        } catch (Exception exception) {

        }
        JSONObject status = new JSONObject();
        status.put("code", "0");
        status.put("msg", "断开请求已发送");
        status.put("version", version);
        uni_status_callback(status);
    }

    /**
     * 查询当前的连接状态
     *
     * @param options
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void queryConnectStatus(JSONObject options, UniJSCallback callback) {
        // status comes from stateQueryDevce, the last device any connection callback saw, while
        // success_connected uses connectingDevice, which is set only after discovery. The two can
        // differ: for example, status 2 with success_connected false means the link is up but
        // discovery has not finished.
        JSONObject status = new JSONObject();
        status.put("code", "0");
        status.put("msg", "0: 未连接;1:正在连接中;2:已连接;3: 断开连接中;success_connected链接并订阅成功");
        status.put("status", BleManager.getInstance().getConnectState(stateQueryDevce));
        status.put("name", stateQueryDevce != null ? stateQueryDevce.getName() : "");
        status.put("mac", stateQueryDevce != null ? stateQueryDevce.getMac() : "");
        status.put("success_connected", BleManager.getInstance().isConnected(connectingDevice));
        status.put("version", version);
        callback.invoke(status);
    }

    @UniJSMethod(uiThread = false)
    public void cancelPrint(JSONObject options, UniJSCallback callback) {
        // Clears the queue on a separate thread while holding flowLock, then wakes one waiter and
        // sends type 52. The passed callback answers at once, before this thread has run.
        Thread t = new Thread() {
            @Override
            public void run() {
                synchronized (flowLock) {
                    FlowWriteV2.getInstance().clearDataQueue();
                    flowLock.notify();

                    Log.i(TAG, "onCancalPrintSuccess1: ");
                    JSONObject status = new JSONObject();
                    status.put("code", "0");
                    status.put("type", "52");
                    status.put("msg", "已取消打印");
                    status.put("version", version);
                    uni_status_callback(status);
                }
            }
        };
        t.start();

        JSONObject status = new JSONObject();
        status.put("code", "0");
        status.put("msg", "取消请求已发送");
        status.put("version", version);
        callback.invoke(status);
    }

    /**
     * 停止搜索
     *
     * @param options
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void stopSearchPrinter(JSONObject options, UniJSCallback callback) {
        try {
            // Failures from cancelScan are only logged, and the request is confirmed to JS in
            // either case.
            BleManager.getInstance().cancelScan();
        } catch (Exception exception) {
            Log.i(TAG, "stopSearchPrinter: " + exception);
        }
        JSONObject status = new JSONObject();
        status.put("code", "0");
        status.put("msg", "停止扫描请求已发送");
        status.put("version", version);
        callback.invoke(status);
    }


    //订阅打印机的通知
    @UniJSMethod(uiThread = false)
    public void openNotification(JSONObject options, UniJSCallback callback) {
        // Only checks that a notify characteristic exists; the subscription itself is posted to
        // the UI thread. status -1 means none was found, and the actual result arrives later as
        // type 108 or 105.
        JSONObject status = new JSONObject();
        int result = 0;
        String msg = "";
        if (charactristicNotiy != null) {
            activity.runOnUiThread(new Runnable() {
                @Override

                public void run() {
                    openNotification();
                }
            });
            msg = "订阅请求已发送";
        } else {
            result = -1;
            msg = "订阅特征为空";
        }

        status.put("code", "0");
        status.put("msg", msg);
        status.put("status", result);
        status.put("version", version);
        callback.invoke(status);
    }

    /**
     * 从GATT已连接设备和已配对设备中，找出当前处于连接状态的设备
     *
     * @return
     */
    private Set<BluetoothDevice> getConnectedDevice() {
        // Merges GATT-connected and bonded devices into one set, so duplicates are dropped. It
        // then keeps those that the hidden isConnected call reports as connected; the type label
        // is used only for logging.
        Set<BluetoothDevice> bluetoothDeviceSet = new HashSet<>();
        Set<BluetoothDevice> connectedDevices = new HashSet<>();
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // 获取全部的已连接GATT设备
        List<BluetoothDevice> gattDevices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        if (gattDevices != null && gattDevices.size() > 0) {
            connectedDevices.addAll(gattDevices);
        }
        // 获取全部的已配对设备
        Set<BluetoothDevice> bluetoothDevices = bluetoothManager.getAdapter().getBondedDevices();
        if (bluetoothDevices != null && bluetoothDevices.size() > 0) {
            connectedDevices.addAll(bluetoothDevices);
        }
        // A bonded classic device that is connected also passes this filter, so the result is not
        // limited to LE links.
        for (BluetoothDevice bluetoothDevice : connectedDevices) {
            int type = bluetoothDevice.getType();
            String typeDesc = "未知";
            if (type == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                typeDesc = "经典";
            } else if (type == BluetoothDevice.DEVICE_TYPE_DUAL) {
                typeDesc = "双模";
            } else if (type == BluetoothDevice.DEVICE_TYPE_LE) {
                typeDesc = "BLE";
            }
            String conDesc = "";
            if (isConnected(bluetoothDevice.getAddress())) {
                conDesc = "设备已连接";
                bluetoothDeviceSet.add(bluetoothDevice);
            } else {
                conDesc = "设备未连接";
            }
            Log.i(TAG, conDesc + ", address = " + bluetoothDevice.getAddress() + "(" + typeDesc + "), name --> " + bluetoothDevice.getName());
        }

        return bluetoothDeviceSet;
    }

    /**
     * 查询蓝牙适配器是否开启
     *
     * @param options
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void getBleAdapterStatus(JSONObject options, UniJSCallback callback) {
        // Reports only whether the adapter is enabled, as the text "开启" or "关闭".
        JSONObject status = new JSONObject();
        status.put("code", "0");
        status.put("msg", "查询蓝牙适配器状态");
        status.put("result", BleManager.getInstance().isBlueEnable() ? "开启" : "关闭");
        status.put("version", version);
        callback.invoke(status);
    }

    @UniJSMethod(uiThread = false)
    public void OpenBleAdapter(JSONObject options, UniJSCallback callback) {
        // Asks the library to enable the adapter only when it is off. The change arrives later
        // through the state broadcast, not here.
        String result;
        if (!BleManager.getInstance().isBlueEnable()) {
            BleManager.getInstance().enableBluetooth();
            result = "开启请求已发送";
        } else {
            result = "已开启";
        }

        JSONObject status = new JSONObject();
        status.put("code", "0");
        status.put("msg", "开启蓝牙适配器");
        status.put("result", result);
        status.put("version", version);
        callback.invoke(status);
    }

    @UniJSMethod(uiThread = false)
    public void CloseBleAdapter(JSONObject options, UniJSCallback callback) {
        // While the receiver is registered, the STATE_OFF broadcast that follows makes
        // printBTState call enableBluetooth, so the adapter is switched back on.
        BleManager.getInstance().disableBluetooth();
        JSONObject status = new JSONObject();
        status.put("code", "0");
        status.put("msg", "关闭蓝牙适配器");
        status.put("version", version);
        callback.invoke(status);
    }

    //通过反射调用BluetoothDevice的隐藏方法isConnected
    public boolean isConnected(String macAddress) {
        // Returns false for malformed addresses before touching the adapter. Any reflection
        // failure, including a missing hidden method, also yields false rather than an exception.
        if (!BluetoothAdapter.checkBluetoothAddress(macAddress)) {
            return false;
        }
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(macAddress);
        boolean result = false;
        try {
            // BluetoothDevice.isConnected is not public, so it is looked up and invoked by
            // reflection on the device for this address.
            Method declaredMethod = BluetoothDevice.class.getDeclaredMethod("isConnected");
            declaredMethod.setAccessible(true);
            result = (boolean) declaredMethod.invoke(bluetoothDevice);
        } catch (NoSuchMethodException e) {
            return result;
        } catch (IllegalAccessException e) {
            return result;
        } catch (InvocationTargetException e) {
            return result;
        }
        return result;
    }

    private void connect(final int reConnectCount, final long perConnectTime, final long overTime, final String ble_address) {
        // Null or empty addresses are ignored silently. The retry and timeout settings go onto the
        // shared BleManager, so they stay in effect for later connects too.
        if (ble_address != null && !"".equals(ble_address)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //设置重连次数
                    BleManager.getInstance()
                            .setReConnectCount(reConnectCount, perConnectTime)
                            .setConnectOverTime(overTime) //设置连接超时时长
                            .connect(ble_address, bleGattCallback);
                }
            });
        }
    }

    private void connect(final int reConnectCount, final long perConnectTime, final long overTime, final BleDevice bleDevice) {
        // Same as the address overload but connects to an existing BleDevice, with no check for
        // null.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //设置重连次数
                BleManager.getInstance()
                        .setReConnectCount(reConnectCount, perConnectTime)
                        .setConnectOverTime(overTime) //设置连接超时时长
                        .connect(bleDevice, bleGattCallback);
            }
        });
    }

    /**
     * Library defaults: no retries at a 6000 ms interval, a 20000 ms connect timeout and a 7000 ms
     * operation timeout. connect overrides the retry and timeout values on each call.
     */
    private void initBle() {
        //初始化ble操作类、设置重连次数
        BleManager.getInstance()
                .enableLog(false) //关闭日志
                .setReConnectCount(0, 6000) //重连次数和重连间隔，这里默认为：0 6000
                .setConnectOverTime(20000).setOperateTimeout(7000); //设置连接超时时长;

    }

    private void getGattService(BleDevice bleDevice, List<BluetoothGattService> serviceList) {
        // The name comes from the device and otherwise from the bleName given to connectPrinter.
        // Upper-casing makes the prefix checks below case-insensitive.
        String ble_name = null;
        if (bleDevice !=null && bleDevice.getName()!=null){
            ble_name = bleDevice.getName().toUpperCase();
        }else if (mConnectingBleName !=null){
            ble_name = mConnectingBleName.toUpperCase();
        }

        // "MXW-" must be tested before "MXW", because names with the dash also start with "MXW".
        // These branches use fixed service and characteristic UUIDs and skip the property scan
        // entirely.
        if (ble_name!= null && ble_name.startsWith("MXW-")){
            BluetoothGattService gattService = BleManager.getInstance().getBluetoothGatt(bleDevice).getService(UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb"));
            charactristicNotiy = gattService.getCharacteristic(UUID.fromString("0000ffa2-0000-1000-8000-00805f9b34fb"));
            charactristicWriteWithNotResponse = gattService.getCharacteristic(UUID.fromString("0000ffa1-0000-1000-8000-00805f9b34fb"));
            return;
        } else if (ble_name!= null && ble_name.startsWith("MXW")) {
            // This branch also fills the command-channel characteristic, which is the only place
            // it is set.
            BluetoothGattService gattService = BleManager.getInstance().getBluetoothGatt(bleDevice).getService(UUID.fromString("0000ae30-0000-1000-8000-00805f9b34fb"));
            charactristicNotiy = gattService.getCharacteristic(UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb"));
            charactristicWriteWithNotResponseForCmd = gattService.getCharacteristic(UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb"));
            charactristicWriteWithNotResponse = gattService.getCharacteristic(UUID.fromString("0000ae03-0000-1000-8000-00805f9b34fb"));

            return;
        }

        //其它设备按特征属性取第一个匹配的特征
        List<BluetoothGattService> serviceList1 = serviceList;
        if (serviceList!=null && serviceList.size() > 0){
            serviceList1 = serviceList;
        }else{
            serviceList1 = BleManager.getInstance().getBluetoothGatt(bleDevice).getServices();
        }

        // For each role, the first characteristic in service order with the matching property
        // wins; the null checks rely on initBleParam having cleared the fields. One characteristic
        // can fill several roles; for example, one with WRITE and WRITE_NO_RESPONSE becomes both
        // charactristicWrite and charactristicWriteWithNotResponse.
        for (BluetoothGattService service : serviceList1) {
            List<BluetoothGattCharacteristic> characteristicList = service.getCharacteristics();

            for (BluetoothGattCharacteristic characteristic : characteristicList) {
                if (charactristicWrite == null && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                    charactristicWrite = characteristic;
                }

                if (charactristicRead == null && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                    charactristicRead = characteristic;
                }

                // The notify role accepts either notification or indication support.
                if (charactristicNotiy == null && ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                        || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0)) {
                    charactristicNotiy = characteristic;
                }
                if (charactristicWriteWithNotResponse == null && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                    charactristicWriteWithNotResponse = characteristic;
                }
            }
        }
    }

    //订阅接口
    private void openNotification() {
        // The same JSON object carries the null-characteristic error here or the later success
        // payload, never both.
        JSONObject json_inner_result = new JSONObject();
        if (charactristicNotiy == null) {
            json_inner_result.put("code", "0");
            json_inner_result.put("type", "205");
            json_inner_result.put("msg", "调用失败openNotification charactristicNotiy 为null");
            json_inner_result.put("version", version);
            uni_status_callback(json_inner_result);
            return;
        }
        // Subscribes on connectingDevice, taking the service UUID from the characteristic itself,
        // so it works whichever branch of getGattService found it.
        BleManager.getInstance().notify(connectingDevice, charactristicNotiy.getService().getUuid().toString(), charactristicNotiy.getUuid().toString(),
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        Log.i(TAG, "onNotifySuccess: 主线程：" + isMainThread());
                        String w_uuid = "";
                        String n_uuid = "";
                        try {
                            if (charactristicWriteWithNotResponse != null) {
                                w_uuid = charactristicWriteWithNotResponse.getUuid().toString();
                            }
                            if (charactristicNotiy != null) {
                                n_uuid = charactristicNotiy.getUuid().toString();
                            }
                        } catch (Exception exception) {

                        }
                        json_inner_result.put("code", "0");
                        json_inner_result.put("type", "108");
                        json_inner_result.put("step", "12");
                        json_inner_result.put("msg", "特征订阅成功");
                        json_inner_result.put("w_uuid", w_uuid);
                        json_inner_result.put("n_uuid", n_uuid);
                        json_inner_result.put("version", version);
                        uni_status_callback(json_inner_result);
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        Log.i(TAG, "onNotifyFailure: ");
                        String ble_name = "";
                        String ble_mac = "";
                        try {
                            if (connectingDevice != null) {
                                ble_mac = connectingDevice.getMac();
                                ble_name = connectingDevice.getName();
                            }
                        } catch (Exception exception2) {

                        }
                        JSONObject status = new JSONObject();
                        status.put("code", "0");
                        status.put("type", "105");
                        status.put("msg", "订阅失败:" + exception.toString());
                        status.put("step", "13");
                        status.put("ble_address", ble_mac);
                        status.put("ble_name", ble_name);
                        status.put("ble_mac", ble_mac);
                        status.put("version", version);
                        uni_status_callback(status);
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // Empty notifications are ignored and not forwarded to JS.
                        if (data == null || data.length == 0) {
                            return;
                        }

                        //根据回包判断流控状态
                        String dataStr = HexUtil.formatHexString(data, false);
                        // Each notification is turned into lowercase hex without spaces and
                        // compared against fixed packets. One group pauses FlowWriteV2, and the
                        // other, in the next branch, resumes it.
                        if ((TextUtils.equals("aa01", dataStr)) || TextUtils.equals("5178ae0101001070ff", dataStr)
                                || TextUtils.equals("2221a800010020e0ff", dataStr) || TextUtils.equals("2221ae0101001070ff", dataStr)
                                || TextUtils.equals("2221ae0001000000", dataStr) || "5178AE01001070FF".equalsIgnoreCase(dataStr)) {
                            Log.i(TAG, "onCharacteristicChanged: 天远 触发流控，停止打印");
                            // Pausing only clears the write flag. No lock or notify is needed,
                            // because nothing has to be woken.
                            FlowWriteV2.getInstance().setCanWriteFlag(false);
                        } else if ((TextUtils.equals("aa00", dataStr)) || TextUtils.equals("5178ae0101000000ff", dataStr)
                                || TextUtils.equals("2221a80001003090ff", dataStr) || TextUtils.equals("2221ae0101000000ff", dataStr)
                                || TextUtils.equals("2221ae0001001000", dataStr) || "5178AE01000000FF".equalsIgnoreCase(dataStr)) {
                            Log.i(TAG, "onCharacteristicChanged: 天远 解除流控， 继续打印");

                            // Resuming sets the flag and notifies while holding flowLock. A
                            // separate thread is used so this notification callback does not block
                            // while waiting for the lock.
                            Thread t2 = new Thread() {
                                @Override
                                public void run() {
                                    synchronized (flowLock) {
                                        FlowWriteV2.getInstance().setCanWriteFlag(true);
                                        flowLock.notify();
                                    }
                                }
                            };
                            t2.start();
                        }

                        // Every non-empty packet, including the flow-control ones, is forwarded to
                        // JS as type 100 with its hex text.
                        JSONObject status = new JSONObject();
                        status.put("code", "0");
                        status.put("type", "100");
                        status.put("notice", dataStr);
                        status.put("msg", "收到回复内容:" + dataStr);
                        status.put("version", version);
                        uni_status_callback(status);
                    }
                });
    }

    /**
     * openNotification runs on a Timer thread 200 ms after discovery, not on the UI thread used by
     * the JS entry point.
     */
    private void delayOpenNotification() {
        TimerTask myTask = new TimerTask() {
            @Override
            public void run() {
                openNotification();
            }
        };
        new Timer().schedule(myTask, 200);
    }

    /************************************************ 权限相关 ****************************/

    @UniJSMethod(uiThread = false)
    public void checkPermissions() {
        // If the adapter is off, it returns with only a log line and nothing is reported to JS.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled()) {
            Log.i(TAG, "checkPermissions: please_open_blue");
            return;
        }
        // Only fine location is checked. Nothing is requested: a granted permission starts a scan,
        // and a denied one produces type 107.
        String[] permissions = { Manifest.permission.ACCESS_FINE_LOCATION };
        List<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mContext, permission)== PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(permission);
            } else {
                deniedPermissions.add(permission);
            }
        }
        if (!deniedPermissions.isEmpty()) {
            Log.i(TAG, "checkPermissions: 被拒绝的权限:" + deniedPermissions.toString());
            JSONObject status = new JSONObject();
            status.put("code", "0");
            status.put("type", "107");
            status.put("msg", "权限检查失败:" + deniedPermissions.toString());
            status.put("version", version);
            uni_status_callback(status);
        }
    }

    private void setMtu( final int mtu) {
        // Applies to connectingDevice, so it needs service discovery to have finished. The result
        // is reported to JS as step 9 on failure or step 10 on success.
        BleManager.getInstance().setMtu(connectingDevice, mtu, new BleMtuChangedCallback() {
            @Override
            public void onSetMTUFailure(BleException exception) {
                Log.i(TAG, "onSetMTUFailure: ");
                JSONObject status_body = new JSONObject();
                status_body.put("code", "0");
                status_body.put("type", "111");
                status_body.put("step", "9");
                status_body.put("msg", "设置MTU失败:" + exception.toString());
                status_body.put("version", version);
                uni_status_callback(status_body);
            }

            @Override
            public void onMtuChanged(int mtu) {
                // The MTU passed in is the value the link accepted, which can be lower than the
                // one requested.
                Log.i(TAG, "onMtuChanged: " + mtu);

                //写入的分包长度比当前mtu少8
                perPackageLength = mtu - 8;
                JSONObject status = new JSONObject();
                status.put("code", "0");
                status.put("type", "110");
                status.put("mtu", mtu);
                status.put("step", "10");
                status.put("perPackageLength", perPackageLength);
                status.put("msg", "设置MTU成功");
                status.put("version", version);
                uni_status_callback(status);
            }
        });
    }

    private void onPermissionGranted(String permission) {
        // Only fine location leads anywhere. The scan also needs the GPS provider enabled, and it
        // uses whatever filters searchBlePrinter left.
        if (!permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }
        //判断当前是否开启了定位
        if (!checkGPSIsOpen()) {
            Log.i(TAG, "onPermissionGranted: 当前手机扫描蓝牙需要打开定位功能");
            return;
        }
        setScanRule();
        startScan();
    }

    private void setScanRule() {
        // A name or mac filter is applied only when non-empty. The scan stops itself after 10000
        // ms, and onScanFinished then sends type 106.
        BleScanRuleConfig.Builder builder = new BleScanRuleConfig.Builder();
        if (searchName != null && searchName.length() != 0) {
            builder.setDeviceName(true, searchName);        // 只扫描指定广播名的设备
        }
        if (searchMac != null && searchMac.length() != 0) {
            builder.setDeviceMac(searchMac);                // 只扫描指定mac的设备
        }
        BleScanRuleConfig scanRuleConfig = builder
                .setAutoConnect(false)
                .setScanTimeOut(10000)              // 扫描超时时间
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }

    /**
     * 开始扫描
     */
    private void startScan() {
        // Scan callbacks go to JS through the keep-alive callback, starting with type 99, which
        // carries the scan start result.
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                Log.i(TAG, "onScanStarted: " + success + ";主线程：" + isMainThread());

                JSONObject status = new JSONObject();
                status.put("code", "0");
                status.put("type", "99");
                status.put("msg", "开始扫描结果:" + success);
                status.put("version", version);
                uni_status_callback(status);
            }

            @Override
            public void onLeScan(BleDevice bleDevice) {
                super.onLeScan(bleDevice);
                //关于扫描到的搜索的BLE打印机
                if (TextUtils.isEmpty(bleDevice.getName())) return;
                String broadcast = "";
                if (bleDevice.getScanRecord() != null && bleDevice.getScanRecord().length > 1) {
                    broadcast = HexUtil.formatHexString(bleDevice.getScanRecord(), true);
                }

                JSONObject status = new JSONObject();
                status.put("code", "0");
                status.put("flag", "1");
                status.put("type", "4");
                status.put("ble_name", bleDevice.getName());
                status.put("ble_address", bleDevice.getMac());
                // uuid and research_uuid both carry the mac, matching ble_address.
                status.put("uuid", bleDevice.getMac());
                status.put("research_uuid", bleDevice.getMac());
                status.put("broadcast", broadcast); //不能少
                status.put("msg", "BLE扫描结果返回");
                status.put("version", version);
                uni_status_callback(status);
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                // Nothing is reported from onScanning; results are sent from onLeScan.
                if (TextUtils.isEmpty(bleDevice.getName())) return;
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                Log.i(TAG, "onScanFinished: 扫描结束");
                JSONObject status = new JSONObject();
                status.put("code", "0");
                status.put("type", "106");
                status.put("msg", "BLE扫描结束了");
                status.put("version", version);
                uni_status_callback(status);
            }
        });
    }

    /**
     * UniJSCallback回调，给js返回相关的数据
     *
     * @param status_body
     */
    private void uni_status_callback(JSONObject status_body) {
        // invokeAndKeepAlive lets the single callback from init fire many times. Exceptions thrown
        // while invoking it are logged, so a failing JS side cannot break the calling Bluetooth
        // callback.
        if (status_changed_callback != null) {
            try {
                status_changed_callback.invokeAndKeepAlive(status_body);
            } catch (Exception exception) {
                Log.i(TAG, "uni_status_callback: " + exception.toString());
            }
        }
    }

    /************************************************ 其它常用检测 ****************************/
    private boolean isMainThread() {
        // Used only in log messages, to show which thread a callback ran on.
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * 检查GPS是否开启
     *
     * @return
     */
    private boolean checkGPSIsOpen() {
        LocationManager locationManager;
        // Only the GPS provider counts; network-based location alone reports false, as does a
        // missing LocationManager.
        locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void initBleParam() {
        // Resets the connection references, the characteristic roles and the FlowWriteV2
        // parameters. The connect address and name, perPackageLength and the MTU and notify flags
        // are kept.
        connectingDevice = null;
        stateQueryDevce = null;
        //订阅服务
        charactristicNotiy = null;
        //写入服务
        charactristicWrite = null;
        // 读服务
        charactristicRead = null;

        //写服务
        charactristicWriteWithNotResponse = null;
        charactristicWriteWithNotResponseForCmd = null;

        //重置写入参数
        FlowWriteV2.getInstance().resetParam();
    }

    /**
     * 注册蓝牙相关的广播
     */
    private void register_bluethooth_Broadcast() {
        // ACTION_FOUND is included in the filter, but onReceive handles only adapter state
        // changes.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(BluetoothReciever, filter);
    }

    /**
     * 把蓝牙适配器状态回调给js，已关闭时重置参数并重新打开蓝牙
     */
    private void printBTState(int curCode) {
        // The label is non-empty in every branch, with unknown codes reported as their number, so
        // a type 203 event is sent for each broadcast. STATE_OFF additionally clears connection
        // state and asks the library to turn the adapter back on.
        String state = "";
        switch (curCode) {
            case BluetoothAdapter.STATE_OFF:
                initBleParam();
                BleManager.getInstance().enableBluetooth();
                Log.i(TAG, "============蓝牙状态:已关闭===========" + curCode);
                state = "已关闭";
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                Log.i(TAG, "========蓝牙状态:正在关闭==============" + curCode);
                state = "正在关闭";
                break;
            case BluetoothAdapter.STATE_ON:
                Log.i(TAG, "=========蓝牙状态:已打开=========" + curCode);
                state = "已打开";
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                Log.i(TAG, "=====蓝牙状态:正在打开======" + curCode);
                state = "正在打开";
                break;
            default:
                state = String.valueOf(curCode);
                Log.i(TAG, "=========蓝牙状态=========" + curCode);
        }

        if (!"".equals(state)) {
            Log.i(TAG, "printBTState: " + state);
            JSONObject status = new JSONObject();
            status.put("code", "0");
            status.put("type", "203");
            status.put("msg", "蓝牙状态");
            status.put("status_code", curCode);
            status.put("status", state);
            status.put("version", version);
            uni_status_callback(status);
        }
    }

    /************** 释放资源 *****************/
    @Override
    public void destroy() {
        // The receiver is unregistered first. The disconnect for the current device is posted to
        // the UI thread, but disconnectAllDevice and destroy run immediately, so the posted task
        // may run after the library is torn down.
        try {
            mContext.unregisterReceiver(BluetoothReciever);
            if (connectingDevice != null){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BleManager.getInstance().disconnect(connectingDevice);
                        BluetoothGatt bluetoothGatt = BleManager.getInstance().getBluetoothGatt(connectingDevice); //获取当前设备的Gatt连接
                        if (bluetoothGatt != null) bluetoothGatt.close(); //关闭连接
                    }
                });
            }

            BleManager.getInstance().disconnectAllDevice();
            BleManager.getInstance().destroy();
        } catch (Exception exception) {
            // On any exception, the library is still destroyed and unregistering is retried, with
            // a second failure ignored.
            BleManager.getInstance().destroy();
            try { mContext.unregisterReceiver(BluetoothReciever); } catch (Exception ignored) { }
            Log.i(TAG, "destroy: " + exception.toString());
        }
        Log.i(TAG, "destroy: ");
    }

}
