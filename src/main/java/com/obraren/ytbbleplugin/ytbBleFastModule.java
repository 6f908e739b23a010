/*
 * Exposes a uni-app module that drives a BLE printer through the FastBle BleManager singleton:
 * scanning, connecting, choosing GATT characteristics, subscribing to notifications, setting the
 * MTU and streaming hex data through one of three flow-controlled writers. Most JS methods answer
 * at once through their own callback, while asynchronous progress is pushed as JSON events with a
 * type and often a step through the status callback saved by init. Connection state lives in the
 * device and characteristic fields, which service discovery fills and initBleParam clears.
 * Writers, cancel requests and notification handlers coordinate through static flags on the writer
 * classes and the shared flowLock monitor, so init must run before anything else.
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

public class ytbBleFastModule extends UniDestroyableModule {
    /**
     * Sent back in the result and event objects as the version field, so the JS side can tell
     * which plugin build answered.
     */
    private String version = "2025121502"; // 插件版本
    private String TAG = "YinTiBao";
    //read write notify # ae30(mxw); ff00(僵尸);
    private Boolean isNeedSetMtu = true;
    private Boolean isNeedOpenNotify = true;
    // 配置
    private int mReConnectCount = 5;  // 重连次数
    private long mPerConnectTime = 3000; // 单次连接超时
    private long mOverTime = 3000;  // 连接过程超时
    /**
     * When true, getGattService uses the fixed ae30 layout even if the device name does not match.
     * It is read from the connectPrinter options.
     */
    private boolean isMXW01Board = false;  // 是否是mxw01 制作的板卡
    /**
     * Chosen per print call and kept in a field because cancelPrint, the disconnect handler and
     * the notify handler later read it to decide whether FlowWriteForQ7 or FlowWrite receives the
     * static cancel and can-write flags. Changing it between a print and its cancel sends those
     * flags to the other writer.
     */
    private boolean needSplitHex = false;  // 发送流程中 hex 是否在拆分在每一个发
    /**
     * Default packet size for printCmdFromHexstring when package_length is absent. onMtuChanged
     * rewrites it to the MTU minus 8.
     */
    private int perPackageLength = 20;  // 每包写入长度

    private Activity activity;
    private Context mContext;
    /**
     * Scan filters saved by searchBlePrinter. setScanRule skips either one when it is null or
     * empty, so a scan started from checkPermissions before any search runs without a filter.
     */
    private String searchMac;
    private String searchName;
    /**
     * Address and optional bleName passed to connectPrinter. getGattService falls back to the name
     * when the discovered device reports none.
     */
    private String mConnectingBleAddress;
    private String mConnectingBleName;
    /**
     * Read and write are filled only by the generic property scan in getGattService. Printing
     * relies on the notify and write-without-response fields below.
     */
    private BluetoothGattCharacteristic charactristicRead;
    private BluetoothGattCharacteristic charactristicWrite;
    /**
     * Primary notification characteristic. It and charactristicWriteWithNotResponse must both be
     * found for onServicesDiscoveredSuccess to report the printer as ready.
     */
    private BluetoothGattCharacteristic charactristicNotiy;
    private BluetoothGattCharacteristic charactristicWriteWithNotResponse; // ff02;ae03;
    /**
     * Optional second write target, used when printCmdFromHexstring gets is_command true. Only the
     * fixed ae30 branch of getGattService sets it.
     */
    private BluetoothGattCharacteristic charactristicWriteWithNotResponseForCmd;// for mxw AE01
    /**
     * Set only by the fixed ff00 branch. When it is non-null, printCmdFromHexstring sends each
     * print through the V10G writer, and openNotification subscribes to it as a second
     * notification source that carries credit and MTU reports.
     */
    private BluetoothGattCharacteristic charactristicNotiyFordata;// ff03
    /**
     * connectingDevice is set only in onServicesDiscoveredSuccess and cleared by initBleParam, so
     * a non-null value means services were discovered on the current link. Printing, MTU requests
     * and subscriptions all target it. stateQueryDevce is updated by the connecting, connected,
     * failed and disconnected callbacks, and queryConnectStatus reports it.
     */
    private BleDevice connectingDevice;
    private BleDevice stateQueryDevce;
    /**
     * Monitor shared with the writer instances. Cancel, flow-control and credit threads change
     * flags while holding it and then call notify() to wake a waiting writer. It is created in
     * init, so synchronizing on it before init throws a NullPointerException.
     */
    private Object flowLock;

    /**
     * Saved by init and invoked with invokeAndKeepAlive so it can deliver many events. Until init
     * runs, uni_status_callback drops every event.
     */
    private UniJSCallback status_changed_callback;

    /**
     * Must be the first call. It stores the status callback and takes the SDK context, which must
     * be an Activity because it is cast and later used for runOnUiThread. It then creates flowLock
     * and registers the adapter-state receiver, and reports type 0 through the status channel
     * rather than answering separately.
     */
    @UniJSMethod(uiThread = false)
    public void init(JSONObject options, UniJSCallback callback) {
        Log.i(TAG,"init: ");
        status_changed_callback = callback;
        mContext = mUniSDKInstance.getContext();
        activity = (Activity) mContext;
        flowLock = new Object();

        // 监听蓝牙状态变化
        register_bluethooth_Broadcast();

        // Only logs how many devices BleManager currently holds as connected.
        Log.i(TAG, "init: " + BleManager.getInstance().getAllConnectedDevice().size());
        Log.i(TAG,"初始化 完毕!!");
        JSONObject retObj  = new JSONObject();
        retObj.put("code","0");
        retObj.put("type", "0");
        retObj.put("msg","BLE初始化成功");
        retObj.put("version", version);
        uni_status_callback(retObj);
    }

    /**
     * 设置配置信息。
     *
     * @param options
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void retConfig(JSONObject options, UniJSCallback callback) {
        // Only the operate timeout can be set here. Without operateTimeout it falls back to 7000
        // ms, the same value initBle sets, and it applies to later operations on the shared
        // BleManager singleton.
        int operateTimeout = options.containsKey("operateTimeout")?options.getIntValue("operateTimeout"):7000;
        BleManager.getInstance().setOperateTimeout(operateTimeout);

        JSONObject retObj  = new JSONObject();
        retObj.put("code", "0");
        retObj.put("msg", "setOperateTimeout sucess");
        retObj.put("version", version);
        callback.invoke(retObj);
    }

    /**
     * Applies initBle's library defaults and never invokes the callback, so this call gets no
     * reply.
     */
    @UniJSMethod(uiThread = false)
    public void initBle(JSONObject options, UniJSCallback callback) {
        initBle();
    }

    /**
     * Reapplies initBle's defaults and clears the cached device and characteristic state without
     * disconnecting anything. Any exception becomes code -1, with its text appended to the
     * message.
     */
    @UniJSMethod(uiThread = false)
    public void reInitBLe(JSONObject options, UniJSCallback callback) {
        String code="0";
        String msg="重新初始化成功";
        try{
            initBle();
            initBleParam();
        }catch(Exception e){
            msg = "重新初始化失败:";
            msg += e.toString();
            code = "-1";
        }
        JSONObject retObj  = new JSONObject();
        retObj.put("code", code);
        retObj.put("msg",msg);
        retObj.put("version", version);
        callback.invoke(retObj);
    }

    /**
     * Stores the filters, rebuilds the scan rule and starts a scan. Results arrive only as status
     * events 99, 4 and 106; the passed callback is not used. Missing keys become empty strings,
     * which setScanRule treats as no filter.
     */
    @UniJSMethod(uiThread = false)
    public void searchBlePrinter(JSONObject options, UniJSCallback callback) {
        searchMac = options.containsKey("searchMac") ? options.getString("searchMac"):"";
        searchName = options.containsKey("searchName") ? options.getString("searchName"):"";

        setScanRule();
        startScan();
    }

    /**
     * Reads the connection options, stops any scan, disconnects the device from the previous
     * discovery, clears cached state and then connects. When a previous device existed, the
     * connect is deferred 800 ms on a Timer thread, and the step 1 event goes out at once whatever
     * the deferred call later does. On the direct path, a false result from connectPrinterNext
     * suppresses the step 1 event.
     */
    @UniJSMethod(uiThread = false)
    public void connectPrinter(JSONObject options, UniJSCallback callback) {
        mReConnectCount = options.containsKey("reConnectCount")?options.getIntValue("reConnectCount"):5;
        mPerConnectTime = options.containsKey("perConnectTime")?options.getLongValue("perConnectTime"):3000;
        mOverTime = options.containsKey("overTime")?options.getLongValue("overTime"):3000;
        final String ble_address = options.getString("address");
        mConnectingBleAddress = ble_address;
        mConnectingBleName = options.containsKey("bleName")?options.getString("bleName"):null;
        // These default to false here, unlike the field initializers, so callers must pass them
        // explicitly to get an automatic MTU request and subscription.
        this.isNeedSetMtu = options.containsKey("isNeedSetMtu")?options.getBoolean("isNeedSetMtu"):false;
        this.isNeedOpenNotify = options.containsKey("isNeedOpenNotify")?options.getBoolean("isNeedOpenNotify"):false;
        Boolean isCheckConnectedDevice = options.containsKey("isCheckConnectedDevice")?options.getBoolean("isCheckConnectedDevice"):false;

        Boolean needDisconnet = false;
        try {
            BleManager.getInstance().cancelScan();
            if (connectingDevice != null) {
                needDisconnet = true;
                BleManager.getInstance().disconnect(connectingDevice);
            }
        } catch (Exception e) {
            Log.i(TAG, "connectPrinter: try catch" + e.toString());
        }
        Log.i(TAG,"connectPrinter: " + ( (connectingDevice == null)?"connectingDevice为空" : "connectingDevice存在") );
        // 释放原来到参数
        initBleParam();

        // 临时(不用动)
        isMXW01Board = options.containsKey("isMXW01Board")?options.getBoolean("isMXW01Board"):false;
        if (needDisconnet) {
            // 延时 800 毫秒后再连接
            Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    Log.i(TAG,"run: 延时执行了");
                    connectPrinterNext(ble_address, isCheckConnectedDevice);
                }
            };
            // The deferred call runs on the Timer's own thread. The Bluetooth steps in
            // connectPrinterNext that need the UI thread post themselves through runOnUiThread.
            timer.schedule(timerTask, 800);
        } else {
            if (!connectPrinterNext(ble_address, isCheckConnectedDevice)) return;
        }

        JSONObject retObj  = new JSONObject();
        retObj.put("code", "0");
        retObj.put("step", "1");
        retObj.put("msg","链接请求已发送");
        retObj.put("version", version);
        uni_status_callback(retObj);
    }

    /**
     * Releases any GATT handle BleManager still holds for the address. On the UI thread it
     * disconnects when the system lists the address as connected, then closes the handle. Null or
     * empty addresses are ignored, and lookup failures, such as getRemoteDevice rejecting a
     * malformed address, are swallowed.
     */
    private void  scanGattConnects(String ble_address){
        if (ble_address==null || "".equals(ble_address)){
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothDevice bluetoothDevice = BleManager.getInstance().getBluetoothAdapter().getRemoteDevice(ble_address);
                   // A wrapper with rssi 0 and no scan record, built only so BleManager can look
                   // up its GATT for this address.
                   BleDevice bleDevice = new BleDevice(bluetoothDevice,0,null,0);
                   BluetoothGatt bluetoothGatt = BleManager.getInstance().getBluetoothGatt(bleDevice);
                   if (bluetoothGatt!=null){
                       Set<BluetoothDevice> connectDevices = getConnectedDevice();
                       if (connectDevices!=null && connectDevices.size()>0){
                           for (BluetoothDevice bd:connectDevices) {
                               if (bd.getAddress().equals(ble_address)){
                                   bluetoothGatt.disconnect();
                               }
                           }
                       }
                       bluetoothGatt.close();
                   }
                } catch (Exception e) {
                    // 没发现 不用处理
                }
            }
        });
    }

    /**
     * Returns true once a connect request has been posted. It returns false only when
     * isCheckConnectedDevice is set and the system already holds the address; in that case it
     * reports type 210. scanGattConnects and connect both post to the UI thread in this order, so
     * the old handle is closed before BleManager.connect runs.
     */
    private Boolean connectPrinterNext(String ble_address, boolean isCheckConnectedDevice) {
        // 目标设备已被系统连接时，先关闭蓝牙，不再发起连接
        if (isCheckConnectedDevice) {
            Set<BluetoothDevice> connectedDevices = getConnectedDevice();
            for (BluetoothDevice device : connectedDevices) {
                if (device.getAddress() != null && !"".equals(device.getAddress())) {
                    if (ble_address.equals(device.getAddress())) {
                        // Turning the adapter off drops the system's link, and the receiver's
                        // STATE_OFF handling then clears cached fields. Nothing here turns the
                        // adapter back on or retries the connect.
                        BleManager.getInstance().disableBluetooth();
                        JSONObject retObj  = new JSONObject();
                        retObj.put("code", "0");
                        retObj.put("type", "210");
                        retObj.put("msg", "开始重启蓝牙");
                        retObj.put("version", version);
                        uni_status_callback(retObj);
                        return false;
                    }
                }
            }
        }
        scanGattConnects(ble_address);
        connect(mReConnectCount, mPerConnectTime, mOverTime, ble_address);
        return true;
    }

    /**
     * Defaults to 503. The request is posted to the UI thread, and the reply only confirms that it
     * was sent. The outcome arrives later as event 110 or 111, and a success also changes
     * perPackageLength. The reply goes through the status callback, not the passed one.
     */
    @UniJSMethod(uiThread = false)
    public void setMtu(JSONObject options, UniJSCallback callback) {
        int mtu=options.containsKey("mtu")?options.getIntValue("mtu"):503;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setMtu(mtu);
            }
        });
        JSONObject retObj  = new JSONObject();
        retObj.put("code", "0");
        retObj.put("msg","修改MTU请求已发送");
        retObj.put("version", version);
        uni_status_callback(retObj);
    }

    /**
     * Streams hex_cmd to the printer. The writer is chosen in this order: the V10G writer whenever
     * charactristicNotiyFordata exists, else FlowWriteForQ7 when needSplitHex is true, else
     * FlowWrite. Progress, failure, cancel and parameter errors arrive as status events 101, 51,
     * 52 and 53. The passed callback gets one reply after flowWrite returns, or a disconnected
     * message when no device has completed service discovery.
     */
    @UniJSMethod(uiThread = false)
    public void printCmdFromHexstring(JSONObject options, UniJSCallback callback) {
        int flow_control_speed = options.getIntValue("speed");
        String hex_cmd = options.getString("hex_cmd");
        Boolean isCommand = options.containsKey("is_command")?options.getBoolean("is_command"):false;
        // package_length overrides the size learned from the MTU. With no MTU change and no
        // option, each write is 20 bytes.
        int perPackageLength_ = options.containsKey("package_length") ? options.getIntValue("package_length") : perPackageLength;
        this.needSplitHex = options.containsKey("needSplitHex") ? options.getBoolean("needSplitHex") : false;

        JSONObject retObj = new JSONObject();
        if (connectingDevice == null) {
            retObj.put("code", "0");
            retObj.put("msg", "打印机已断开");
            retObj.put("version", version);
            callback.invoke(retObj);
            return;
        }
        Log.i(TAG, "printCmdFromHexstring: 开始写入 速到:" + flow_control_speed + ";hex length:" + hex_cmd.length() + "perpkgleng:" + perPackageLength_);
        BluetoothGattCharacteristic writeCharacteristic = charactristicWriteWithNotResponse;
        // is_command swaps in the command characteristic only when getGattService found one;
        // otherwise commands share the data characteristic.
        if (isCommand&& charactristicWriteWithNotResponseForCmd!=null) {
            writeCharacteristic = charactristicWriteWithNotResponseForCmd;
        }
        if (charactristicNotiyFordata != null) { //发送v10g 流程
            sendDataForV10g(writeCharacteristic, hex_cmd, perPackageLength_, flow_control_speed, callback);
            return;
        }

        // A final copy is needed for the anonymous callback, because writeCharacteristic is
        // reassigned above and so cannot be captured directly.
        final BluetoothGattCharacteristic cw = writeCharacteristic;
        // 流程控制
        WTXWriteCallback writeCallback = new WTXWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                JSONObject retObj = new JSONObject();
                retObj.put("code", "0");
                retObj.put("type", "101");
                retObj.put("msg", "打印包相关的数据");
                retObj.put("特征值", cw != null ? cw.getUuid().toString() : "");
                retObj.put("totalPackages", total);
                retObj.put("currentIndex", current);
                // Reported as the length of the hex text, which is twice the byte count: a 20-byte
                // packet reports 40. The V10G path below reports bytes instead.
                retObj.put("writeLenght", HexUtil.formatHexString(justWrite, false).length());
                uni_status_callback(retObj);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                Log.i(TAG, "onWriteFailure: " + exception.toString());
                JSONObject retObj = new JSONObject();
                retObj.put("code", "0");
                retObj.put("type", "51");
                retObj.put("msg", "打印失败:" + exception.getDescription());
                retObj.put("version", version);
                uni_status_callback(retObj);
            }

            @Override
            public void onCancalPrintSuccess() {
                Log.i(TAG, "onCancalPrintSuccess: ");
                JSONObject retObj = new JSONObject();
                retObj.put("code", "0");
                retObj.put("type", "52");
                retObj.put("msg", "已取消打印");
                retObj.put("version", version);
                uni_status_callback(retObj);
            }

            @Override
            public void onParamsError(String str) {
                Log.i(TAG, "onParamsError: " + str);
                JSONObject retObj = new JSONObject();
                retObj.put("code", "0");
                retObj.put("type", "53");
                retObj.put("msg", "请求参数错误:" + str);
                retObj.put("version", version);
                uni_status_callback(retObj);
            }
        };
        // Both writers share flowLock, so the cancel and flow-control threads can wake whichever
        // one is running.
        if (this.needSplitHex) {
            new FlowWriteForQ7(connectingDevice, writeCharacteristic, flowLock).flowWrite(hex_cmd, perPackageLength_,
                    flow_control_speed, writeCallback);
        } else {
            new FlowWrite(connectingDevice, writeCharacteristic, flowLock).flowWrite(hex_cmd, perPackageLength_,
                    flow_control_speed, writeCallback);
        }
        retObj.put("code", "0");
        retObj.put("msg", "开始打印了");
        retObj.put("packageLength", perPackageLength_);
        retObj.put("characteristic", writeCharacteristic != null ? writeCharacteristic.getUuid().toString() : "");
        retObj.put("speed", flow_control_speed);
        retObj.put("version", version);
        callback.invoke(retObj);
    }

    /**
     * 使用 V10G 流程发送数据
     *
     * @param writeCharacteristic     需要写入的特征
     * @param hex_cmd                 需要发送写入的hex字符串
     * @param perPackageLength        单次写入的包大小
     * @param flow_control_speed      每完全写入一个包之后的休眠时长 0 为立即写入下一个
     */
    public void sendDataForV10g(BluetoothGattCharacteristic writeCharacteristic, String hex_cmd, int perPackageLength, int flow_control_speed, UniJSCallback callback) {
        // Each progress event also carries the writer's gridResult as currentCredit.
        // FlowWriteForV10G.setCredit is fed by the ff03 notification handler in openNotification.
        // The event types and messages match printCmdFromHexstring's.
        new FlowWriteForV10G(connectingDevice, writeCharacteristic, flowLock).flowWrite(hex_cmd, perPackageLength,
                flow_control_speed, new WTXWriteCallbackV10g() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite, int gridResult) {
                        JSONObject retObj = new JSONObject();
                        retObj.put("code", "0");
                        retObj.put("type", "101");
                        retObj.put("msg", "打印包相关的数据");
                        retObj.put("特征值", writeCharacteristic != null ? writeCharacteristic.getUuid().toString() : "");
                        retObj.put("totalPackages", total);
                        retObj.put("currentIndex", current);
                        // Byte count of the packet, for example 20 for a 20-byte write.
                        retObj.put("writeLenght", justWrite.length);
                        retObj.put("currentCredit", gridResult);
                        uni_status_callback(retObj);
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.i(TAG, "onWriteFailure: " + exception.toString());
                        JSONObject retObj = new JSONObject();
                        retObj.put("code", "0");
                        retObj.put("type", "51");
                        retObj.put("msg", "打印失败:" + exception.getDescription());
                        retObj.put("version", version);
                        uni_status_callback(retObj);
                    }

                    @Override
                    public void onCancalPrintSuccess() {
                        Log.i(TAG, "onCancalPrintSuccess: ");
                        JSONObject retObj = new JSONObject();
                        retObj.put("code", "0");
                        retObj.put("type", "52");
                        retObj.put("msg", "已取消打印");
                        retObj.put("version", version);
                        uni_status_callback(retObj);
                    }

                    @Override
                    public void onParamsError(String str) {
                        Log.i(TAG, "onParamsError: " + str);
                        JSONObject retObj = new JSONObject();
                        retObj.put("code", "0");
                        retObj.put("type", "53");
                        retObj.put("msg", "请求参数错误:" + str);
                        retObj.put("version", version);
                        uni_status_callback(retObj);
                    }
                });
        JSONObject retObj = new JSONObject();
        retObj.put("code", "0");
        retObj.put("msg", "开始打印了");
        retObj.put("packageLength", perPackageLength);
        retObj.put("characteristic", writeCharacteristic != null ? writeCharacteristic.getUuid().toString() : "");
        retObj.put("speed", flow_control_speed);
        retObj.put("version", version);
        callback.invoke(retObj);
    }

    /**
     * Declared to run on the UI thread, yet it still posts through runOnUiThread; on the UI thread
     * that block runs at once. With a discovered device it disconnects that device, disconnects
     * all others and destroys BleManager. Without one it only disconnects all. Errors are ignored,
     * the reply is always sent, and no cached state is cleared here.
     */
    @UniJSMethod(uiThread = true)
    public void disconnectPrinter(JSONObject options, UniJSCallback callback) {
        try {
            if (connectingDevice != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BleManager.getInstance().disconnect(connectingDevice);
                        BleManager.getInstance().disconnectAllDevice();
                        BleManager.getInstance().destroy();
                    }
                });
            } else {
                BleManager.getInstance().disconnectAllDevice();
            }
        } catch (Exception e) {
        }
        JSONObject retObj = new JSONObject();
        retObj.put("code", "0");
        retObj.put("msg", "断开请求已发送");
        retObj.put("version", version);
        callback.invoke(retObj);
    }

    /**
     * status, name and mac come from stateQueryDevce, the device of the latest connecting,
     * connected, failed or disconnected callback. success_connected asks BleManager about
     * connectingDevice, which is set only after service discovery. After a disconnect,
     * initBleParam nulls both, so the fields then describe no device.
     */
    @UniJSMethod(uiThread = false)
    public void queryConnectStatus(JSONObject options, UniJSCallback callback) {
        JSONObject retObj = new JSONObject();
        retObj.put("code", "0");
        retObj.put("msg", "0: 未连接;1:正在连接中;2:已连接;3: 断开连接中;success_connected链接并订阅成功");
        retObj.put("status", BleManager.getInstance().getConnectState(stateQueryDevce));
        retObj.put("name", stateQueryDevce != null ? stateQueryDevce.getName() : "");
        retObj.put("mac", stateQueryDevce != null ? stateQueryDevce.getMac() : "");
        retObj.put("success_connected", BleManager.getInstance().isConnected(connectingDevice));
        retObj.put("version", version);
        callback.invoke(retObj);
    }

    /**
     * Sets the V10G cancel flag on a new thread, so the JS call returns without waiting for
     * flowLock while a writer holds it. notify() wakes a writer waiting on the lock so it sees the
     * flag. The reply only confirms that the request was started.
     */
    @UniJSMethod(uiThread = false)
    public void cancelPrintForV10g(JSONObject options, UniJSCallback callback) {
        //开启线程 执行 取消操作
        new Thread() {
            @Override
            public void run() {
                synchronized (flowLock) {
                    FlowWriteForV10G.setCancalPrintFlag(true);
                    flowLock.notify();
                }
            }
        }.start();

        JSONObject retObj = new JSONObject();
        retObj.put("code", "0");
        retObj.put("msg", "取消请求已发送");
        retObj.put("version", version);
        callback.invoke(retObj);
    }

    /**
     * Works like cancelPrintForV10g but targets the writer named by the current needSplitHex. A
     * print started with the other setting, or on the V10G path, is not cancelled by this call.
     */
    @UniJSMethod(uiThread = false)
    public void cancelPrint(JSONObject options, UniJSCallback callback) {
        //开启线程 执行 取消操作
        new Thread() {
            @Override
            public void run() {
                synchronized (flowLock) {
                    if (needSplitHex){
                        FlowWriteForQ7.setCancalPrintFlag(true);
                        flowLock.notify();
                    }else{
                        FlowWrite.setCancalPrintFlag(true);
                        flowLock.notify();
                    }

                }
            }
        }.start();

        JSONObject retObj = new JSONObject();
        retObj.put("code", "0");
        retObj.put("msg", "取消请求已发送");
        retObj.put("version", version);
        callback.invoke(retObj);
    }

    @UniJSMethod(uiThread = false)
    public void stopSearchPrinter(JSONObject options, UniJSCallback callback) {
        try {
            // A failure in cancelScan is only logged; the reply is sent either way.
            BleManager.getInstance().cancelScan();
        } catch (Exception e) {
            Log.i(TAG, "stopSearchPrinter: " + e);
        }
        JSONObject retObj = new JSONObject();
        retObj.put("code", "0");
        retObj.put("msg", "停止扫描请求已发送");
        retObj.put("version", version);
        callback.invoke(retObj);
    }

    /**
     * Posts the subscription only when a notify characteristic was found. status -1 means none was
     * found, and 0 means the request was posted. The subscribe outcome arrives later as event 108
     * or 105.
     */
    @UniJSMethod(uiThread = false)
    public void openNotification(JSONObject options, UniJSCallback callback) {
        JSONObject retObj = new JSONObject();
        int status = -1;
        String msg = "订阅特征为空";
        if (charactristicNotiy != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    openNotification();
                }
            });
            msg = "订阅请求已发送";
            status = 0;
        }
        retObj.put("code", "0");
        retObj.put("msg",msg);
        retObj.put("status",status);
        retObj.put("version", version);
        callback.invoke(retObj);
    }

    // 返回当前已连接到设备信息
    private Set<BluetoothDevice> getConnectedDevice() {
        // Gathers candidates from the GATT profile's connected list and from the bonded devices.
        // It keeps only those whose hidden isConnected check passes, so a bonded device linked
        // over another profile also counts. The sets remove duplicates, and the result is empty,
        // never null, when nothing matches.
        Set<BluetoothDevice> devices = new HashSet<BluetoothDevice>();
        Set<BluetoothDevice> connectedDevices = new HashSet<>();
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        List<BluetoothDevice> gattDevices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        // 已连接设备非空时加入
        if (gattDevices != null && gattDevices.size() > 0) {
            connectedDevices.addAll(gattDevices);
        }

        Set<BluetoothDevice> bondedDevices = bluetoothManager.getAdapter().getBondedDevices();
        if (bondedDevices != null && bondedDevices.size() > 0) {
            connectedDevices.addAll(bondedDevices);
        }

        for (BluetoothDevice device : connectedDevices) {
            if (isConnected(device.getAddress())) {
                devices.add(device);
            }
        }
        return devices;
    }

    @UniJSMethod(uiThread = false)
    public void getBleAdapterStatus(JSONObject options, UniJSCallback callback) {
        JSONObject retObj = new JSONObject();
        retObj.put("code", "0");
        retObj.put("msg", "查询蓝牙适配器状态");

        boolean isOn = BleManager.getInstance().isBlueEnable();
        retObj.put("result", isOn ? "开启" : "关闭");
        retObj.put("version", version);
        callback.invoke(retObj);
    }

    @UniJSMethod(uiThread = false)
    public void OpenBleAdapter(JSONObject options, UniJSCallback callback) {
        boolean isOn = BleManager.getInstance().isBlueEnable();
        if (!isOn) {
            BleManager.getInstance().enableBluetooth();
        }

        JSONObject retObj = new JSONObject();
        retObj.put("code", "0");
        retObj.put("msg", "开启蓝牙适配器");
        retObj.put("result", isOn ? "已开启" : "开启请求已发送");
        retObj.put("version", version);
        callback.invoke(retObj);
    }

    @UniJSMethod(uiThread = false)
    public void CloseBleAdapter(JSONObject options, UniJSCallback callback) {
        BleManager.getInstance().disableBluetooth();

        JSONObject retObj = new JSONObject();
        retObj.put("code", "0");
        retObj.put("msg", "关闭蓝牙适配器");
        retObj.put("version", version);
        callback.invoke(retObj);
    }

    // 判断设备是否已连接
    public boolean isConnected(String mac_address) {
        // Calls BluetoothDevice's hidden isConnected method by reflection; that method reports a
        // link on any profile. It returns false for an address that fails checkBluetoothAddress,
        // which expects upper-case colon-separated form such as 00:11:22:AA:BB:CC, and whenever
        // the reflective call fails.
        if (!BluetoothAdapter.checkBluetoothAddress(mac_address)) {
            return false;
        }
        BluetoothAdapter mRemoteAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice pairedDeviceToConnect = mRemoteAdapter.getRemoteDevice(mac_address);

        try {
            Method method = BluetoothDevice.class.getDeclaredMethod("isConnected");
            method.setAccessible(true);
            return (boolean) method.invoke(pairedDeviceToConnect);
        } catch (NoSuchMethodException e) {

        } catch (IllegalAccessException e) {

        } catch (InvocationTargetException e) {

        }
        return false;
    }

    /**
     * 主动连接设备
     *
     * @param reConnectCount
     * @param perConnectTime
     * @param overTime
     * @param mPrinterAddress
     */
    private void connect(final int reConnectCount, final long perConnectTime, final long overTime, final String mPrinterAddress) {
        // Null or empty addresses are ignored. The retry count, retry interval and connect timeout
        // are set on the BleManager singleton just before connecting, so they replace initBle's
        // defaults for this and later connects. All progress arrives through bleGattCallback.
        if (mPrinterAddress==null || "".equals(mPrinterAddress)){
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BleManager.getInstance().setReConnectCount(reConnectCount, perConnectTime).setConnectOverTime(overTime).connect(mPrinterAddress, bleGattCallback);
            }
        });
    }

    /**
     * Same as the address overload, but it connects a BleDevice object and does no empty check.
     */
    private void connect(final int reConnectCount, final long perConnectTime, final long overTime, final BleDevice bleDevice) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BleManager.getInstance().setReConnectCount(reConnectCount, perConnectTime).setConnectOverTime(overTime).connect(bleDevice, bleGattCallback);
            }
        });
    }

    /**
     * 初始化插件所需的 ble 连接配置
     */
    private void initBle() {
        // Library-wide defaults: logging off, no automatic retries (interval 6000 ms), a 20 s
        // connect timeout and a 7 s operation timeout. connect() overwrites the retry and timeout
        // values on each connection.
        BleManager.getInstance()
                .enableLog(false)
                .setReConnectCount(0, 6000)
                .setConnectOverTime(20000)
                .setOperateTimeout(7000);
    }

    /**
     * 获取 特征服务值
     *
     * @param bleDevice        bleDevice 对象
     * @param gattServiceList 发现的 gatt列表
     */
    private void getGattService(BleDevice bleDevice, List<BluetoothGattService> gattServiceList) {
        // 特定型号打印机按名称使用固定的服务和特征
        String deviceName = null;
        // Resolves the characteristics used for printing. The name comes from the device, or from
        // connectPrinter's bleName when the device reports none, and is upper-cased before
        // matching. Two fixed layouts are chosen by name, the second also by isMXW01Board. Any
        // other device falls through to a property scan.
        if (bleDevice!=null && bleDevice.getName()!=null){
            deviceName = bleDevice.getName().toUpperCase();
        }else if (mConnectingBleName!=null){
            deviceName = mConnectingBleName.toUpperCase();
        }
        // MP850 / MXW-A4：ff00 服务
        if (deviceName != null && (deviceName.startsWith("MP850") || "MXW-A4".equals(deviceName))) {
            // The fixed layouts look up services and characteristics by 16-bit UUIDs on the
            // standard Bluetooth base UUID. They return early, so charactristicWrite and
            // charactristicRead stay null. This layout also fills charactristicNotiyFordata, which
            // moves printing to the V10G writer.
            BluetoothGatt gatt = BleManager.getInstance().getBluetoothGatt(bleDevice);
            BluetoothGattService service = gatt.getService(UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"));
            charactristicWriteWithNotResponse = service.getCharacteristic(UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"));
            charactristicNotiyFordata = service.getCharacteristic(UUID.fromString("0000ff03-0000-1000-8000-00805f9b34fb"));
            charactristicNotiy = service.getCharacteristic(UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"));
            return;
        }else if (deviceName != null && (deviceName.startsWith("MXW") || "C17".equals(deviceName) || isMXW01Board)) {
            // MXW 系列：数据写入 AE03，命令写入 AE01，均为 AE30 服务下的特征
            BluetoothGatt gatt = BleManager.getInstance().getBluetoothGatt(bleDevice);
            // Branch order matters: the exact name matched by the first branch also starts with
            // this branch's prefix, so swapping the branches would send that device to the ae30
            // layout.
            BluetoothGattService service = gatt.getService(UUID.fromString("0000ae30-0000-1000-8000-00805f9b34fb"));
            charactristicNotiy = service.getCharacteristic(UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb"));
            charactristicWriteWithNotResponseForCmd = service.getCharacteristic(UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb"));
            charactristicWriteWithNotResponse = service.getCharacteristic(UUID.fromString("0000ae03-0000-1000-8000-00805f9b34fb"));
            return;
        }
        // The generic path prefers the list passed in from discovery. It falls back to the live
        // GATT's services when that list is null or empty.
        List<BluetoothGattService> serviceList = null;
        if(gattServiceList!=null && gattServiceList.size()>0){
            serviceList = gattServiceList;
        }else{
            serviceList  = BleManager.getInstance().getBluetoothGatt(bleDevice).getServices();
        }
        // Each field takes the first characteristic, in service order and then characteristic
        // order, whose properties include the bit. Later matches never replace it, so initBleParam
        // must clear the fields before a new connection. Example: properties 0x0C, which is
        // write-without-response 0x04 plus write 0x08, fill both write fields from one
        // characteristic.
        for (BluetoothGattService service : serviceList) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (charactristicWrite == null && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                    charactristicWrite = characteristic;
                }
                if (charactristicRead == null && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                    charactristicRead = characteristic;
                }
                // Indicate-only characteristics are also accepted as the notification target.
                if (charactristicNotiy == null && ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0)) {
                    charactristicNotiy = characteristic;
                }
                if (charactristicWriteWithNotResponse == null && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                    charactristicWriteWithNotResponse = characteristic;
                }
            }
        }
    }

    // 订阅
    private void openNotification() {
        // Subscribes to the notify characteristic on connectingDevice and routes its data through
        // the handlers below. When a data characteristic exists, a second subscription follows. It
        // runs on the calling thread, which is the UI thread when reached from the JS method.
        final JSONObject retObj = new JSONObject();
        if (charactristicNotiy == null) {
            retObj.put("code", "0");
            retObj.put("type", "205");
            retObj.put("msg", "调用失败openNotification charactristicNotiy 为null");
            retObj.put("version", version);
            uni_status_callback(retObj);
            return;
        }
        // The service and characteristic UUIDs are read from the characteristic itself, so the
        // subscription follows whatever getGattService picked.
        BleManager.getInstance().notify(connectingDevice, charactristicNotiy.getService().getUuid().toString(), charactristicNotiy.getUuid().toString(), new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                // Reports the write and notify UUIDs in use. Each is an empty string when its
                // field has been cleared in the meantime, for example by a disconnect.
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
                } catch (Exception e) {
                    ;
                }
                retObj.put("code", "0");
                retObj.put("type", "108");
                retObj.put("step", "12");
                retObj.put("msg", "特征订阅成功");
                retObj.put("w_uuid", w_uuid);
                retObj.put("n_uuid", n_uuid);
                retObj.put("version", version);
                uni_status_callback(retObj);
            }

            @Override
            public void onNotifyFailure(final BleException exception) {
                Log.i(TAG, "onNotifyFailure: ");
                // Device details are read when the failure arrives, and they stay empty if
                // connectingDevice has already been cleared.
                String ble_address = "";
                String ble_name = "";
                try {
                    if (connectingDevice == null) {
                        ble_name = "";
                    } else {
                        ble_address = connectingDevice.getMac();
                        ble_name = connectingDevice.getName();
                    }
                } catch (Exception e) {
                    ;
                }
                JSONObject retObj = new JSONObject();
                retObj.put("code", "0");
                retObj.put("type", "105");
                retObj.put("msg", "订阅失败:" + exception.toString());
                retObj.put("step", "13");
                retObj.put("ble_address", ble_address);
                retObj.put("ble_name", ble_name);
                retObj.put("ble_mac", ble_address);
                retObj.put("version", version);
                uni_status_callback(retObj);
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                // Empty packets are dropped without any event.
                if (data==null||data.length==0){
                    return;
                }
                // Matching compares the whole reply as unseparated hex text, so a reply with any
                // extra byte matches neither group below.
                String hex = HexUtil.formatHexString(data, false);
                // A reply in this first group pauses writing by clearing the can-write flag of the
                // writer chosen by needSplitHex. Clearing needs no lock; the resume group below
                // sets the flag under flowLock and calls notify() so a writer waiting on the lock
                // wakes up.
                if(TextUtils.equals("aa01",hex) || TextUtils.equals("5178ae0101001070ff",hex)
                        ||TextUtils.equals("2221a800010020e0ff",hex)||TextUtils.equals("2221ae0101001070ff",hex)||TextUtils.equals("2221ae0001000000",hex)
                        ||hex.equalsIgnoreCase("5178AE01001070FF") || hex.equalsIgnoreCase("5688A70101000107FF")){
                    Log.i(TAG,"onCharacteristicChanged: 天远 触发流控，停止打印");
                    if(needSplitHex){
                        FlowWriteForQ7.setCanWriteFlag(false);
                    }else{
                        FlowWrite.setCanWriteFlag(false);
                    }
                }else if(TextUtils.equals("aa00",hex)|| TextUtils.equals("5178ae0101000000ff",hex)
                        ||TextUtils.equals("2221a80001003090ff",hex)||TextUtils.equals("2221ae0101000000ff",hex)||TextUtils.equals("2221ae0001001000",hex)
                        || hex.equalsIgnoreCase("5178AE01000000FF")||hex.equalsIgnoreCase("5688A70101000000FF")){
                    Log.i(TAG,"onCharacteristicChanged: 天远 解除流控， 继续打印");
                    // The resume runs on a new thread, so this notification callback does not
                    // block while a writer holds flowLock.
                    new Thread(){
                        @Override
                        public void run() {
                            synchronized (flowLock) {
                                if(needSplitHex){
                                    FlowWriteForQ7.setCanWriteFlag(true);
                                    flowLock.notify();
                                }else{
                                    FlowWrite.setCanWriteFlag(true);
                                    flowLock.notify();
                                }
                            }
                        }
                    }.start();
                }
                JSONObject retObj  = new JSONObject();
                // Status reports on the V10G path: the reply is handled only when a data
                // characteristic exists and it is exactly 8 bytes (16 hex characters) starting
                // with the four-byte prefix. Bytes 5 and 6, at hex characters 10-11 and 12-13, are
                // expanded to 8-bit strings.
                if (charactristicNotiyFordata!=null&&hex.startsWith("6572723a")&&hex.length()==16){
                    String statusBits1 = hexTobinaryStr(hex.substring(10,12));
                    String statusBits2 = hexTobinaryStr(hex.substring(12,14));
                    boolean needCancelPrint = false;//根据标志位来是否进行取消
                    //判断是否使用取消
                    if ("1".equals(statusBits1.substring(1,2))){
                        needCancelPrint = true;
                        Log.i(TAG,"onCharacteristicChanged: 打印头过热");
                        retObj.put("V10GStatus","guore");

                    }
                    // Tests bits 0x08 and 0x04 of byte 6 together, and both must be set. Example:
                    // byte 0c gives "00001100", whose characters 4-5 are "11". Byte 08 gives "10"
                    // and is ignored.
                    if("11".equals(statusBits2.substring(4,6))){
                        Log.i(TAG,"onCharacteristicChanged: 缺纸");
                        needCancelPrint = true;
                        retObj.put("V10GStatus","quezhi");
                    }
                    // When both checks pass, the second V10GStatus value overwrites the first. The
                    // cancel targets only the V10G writer and runs on its own thread under
                    // flowLock.
                    if (needCancelPrint){
                        new Thread(){
                            @Override
                            public void run() {
                                synchronized (flowLock){
                                    Log.i(TAG,"run: 取消打印");
                                    FlowWriteForV10G.setCancalPrintFlag(true);
                                    flowLock.notify();
                                }
                            }
                        }.start();

                    }

                }

                // Every non-empty reply, matched or not, is also forwarded as event 100 with its
                // hex text. A status report adds V10GStatus to the same object.
                retObj.put("code", "0");
                retObj.put("type", "100");
                retObj.put("notice", hex);
                retObj.put("msg", "收到回复内容:" + hex);
                retObj.put("version", version);
                uni_status_callback(retObj);
            }
        });

        // The delay runs on the main Looper, since openNotification also runs on a Timer thread,
        // which has none. The 300 ms delay keeps the second subscription from overlapping the first,
        // since Android GATT runs one operation at a time.
        if (charactristicNotiyFordata != null) {
            // 数据通知特征延时 300 毫秒后订阅
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The second subscription's success and failure are only logged, with no event
                    // to the JS side.
                    BleManager.getInstance().notify(connectingDevice, charactristicNotiyFordata.getService().getUuid().toString(), charactristicNotiyFordata.getUuid().toString(), new BleNotifyCallback() {
                        @Override
                        public void onNotifySuccess() {
                            Log.i(TAG, "onNotifySuccess: ff03 订阅成功");
                        }

                        @Override
                        public void onNotifyFailure(BleException exception) {
                            Log.i(TAG, "onNotifyFailure: ff03 订阅失败");
                        }

                        @Override
                        public void onCharacteristicChanged(byte[] data) {
                            // Packets are keyed by their first byte: 01 carries a credit value in
                            // byte 1, and 02 carries an MTU value in bytes 1-2. Any other key is
                            // forwarded as event 211 with no data field.
                            if (data.length == 0) return;
                            String key = byteToHex(data[0]);
                            JSONObject retObj = new JSONObject();
                            if ("01".equals(key)) {
                                if (data.length < 2) {
                                    return;
                                }
                                // The credit is applied on a maximum-priority thread under
                                // flowLock, and notify() then wakes a writer waiting on the lock.
                                // Example: packet 01 05 sets the credit to 5 and reports data 5.
                                Thread t = new Thread() {
                                    @Override
                                    public void run() {
                                        synchronized (flowLock) {
                                            int result = Integer.parseInt(byteToHex(data[1]), 16);
                                            FlowWriteForV10G.setCredit(result);
                                            flowLock.notify();
                                        }
                                    }
                                };
                                // 设置线程优先级为最高级
                                t.setPriority(Thread.MAX_PRIORITY);
                                t.start();
                                retObj.put("data", Integer.parseInt(byteToHex(data[1]), 16));
                            } else if ("02".equals(key)) {
                                // The MTU is little-endian, with byte 2 as the high byte. Example:
                                // packet 02 f4 01 gives "01f4", which is 500.
                                int mtu = Integer.parseInt(byteToHex(data[2]) + byteToHex(data[1]), 16);
                                Log.i(TAG, "mtu: " + mtu);
                                retObj.put("data", mtu);
                            }
                            retObj.put("code", "0");
                            retObj.put("type", "211");
                            retObj.put("notice", HexUtil.formatHexString(data, false));
                            retObj.put("msg", "ff03收到回复内容:" + HexUtil.formatHexString(data, false));
                            retObj.put("version", version);
                            uni_status_callback(retObj);
                        }
                    });
                }
            }, 300);
        }
    }

    /**
     * v10g 状态解析
     *
     * @param str
     * @return
     */
    private String hexTobinaryStr(String str) {
        // Converts one hex byte to an 8-character binary string by left-padding with zeros, so
        // fixed bit positions can be indexed. Example: "0c" gives "1100", padded to "00001100".
        String binaryStr = Integer.toBinaryString(Integer.parseInt(str, 16));
        int len = binaryStr.length();
        for (int i = len; i < 8; i++) {
            binaryStr = "0" + binaryStr;
        }
        return binaryStr;
    }

    // 服务发现后，延时订阅
    private void delayOpenNotification() {
        // Schedules openNotification 200 ms later on a new Timer thread.
        // onServicesDiscoveredSuccess issues setMtu first and this call second, so the delay
        // separates the two GATT requests.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                openNotification();
            }
        };
        Timer timer = new Timer();
        timer.schedule(timerTask, 200);
    }

    /**
     * 检查开始所需权限
     */
    @UniJSMethod(uiThread = false)
    public void checkPermissions() {
        //Bluetooth not enable!
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With the adapter off it only logs and returns, sending no event. Only fine location is
        // checked. A granted permission goes to onPermissionGranted, which may start a scan, and a
        // denied one is reported as event 107.
        if (!adapter.isEnabled()) {
            Log.i(TAG, "checkPermissions: please_open_blue");
            return;
        }
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        List<String> permissionDeniedList = new ArrayList<>();
        for (String permission : permissions) {

            int permissionCheck = ContextCompat.checkSelfPermission(mContext, permission);

            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(permission);
            } else {
                permissionDeniedList.add(permission);
            }
        }
        if (!permissionDeniedList.isEmpty()) {
            Log.i(TAG, "checkPermissions: 被拒绝的权限:" + permissionDeniedList.toString());
            JSONObject retObj = new JSONObject();
            retObj.put("code", "0");
            retObj.put("type", "107");
            retObj.put("msg", "权限检查失败:" + permissionDeniedList.toString());
            retObj.put("version", version);
            uni_status_callback(retObj);
        }
    }

    private void setMtu(int mtu) {
        // Requests the MTU on connectingDevice. On success the packet size becomes the MTU minus
        // 8, so 503 gives 495, and it is reported as event 110 step 10. Failure is event 111 step
        // 9 and leaves the size unchanged.
        BleManager.getInstance().setMtu(connectingDevice, mtu, new BleMtuChangedCallback() {
            @Override
            public void onSetMTUFailure(BleException exception) {
                Log.i(TAG, "onSetMTUFailure: ");
                JSONObject retObj = new JSONObject();
                retObj.put("code", "0");
                retObj.put("type", "111");
                retObj.put("step", "9");
                retObj.put("msg", "设置MTU失败:" + exception.toString());
                retObj.put("version", version);
                uni_status_callback(retObj);
            }

            @Override
            public void onMtuChanged(int mtu) {
                Log.i(TAG, "onMtuChanged: " + mtu);
                perPackageLength = mtu - 8; // 每包长度为 MTU 减去 8 字节
                JSONObject retObj = new JSONObject();
                retObj.put("code", "0");
                retObj.put("type", "110");
                retObj.put("mtu", mtu);
                retObj.put("step", "10");
                retObj.put("perPackageLength", perPackageLength);
                retObj.put("msg", "设置MTU成功");
                retObj.put("version", version);
                uni_status_callback(retObj);
            }
        });
    }

    private void onPermissionGranted(String permission) {
        // Only fine location leads to a scan, and only when the GPS provider is enabled; otherwise
        // it logs and returns without an event. Any other permission returns at once.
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

    private void setScanRule() {
        // Builds the scan filter from the saved search fields: the name filter is set with its
        // fuzzy flag true, the MAC filter exactly, no auto-connect, and a 10 s scan timeout.
        BleScanRuleConfig.Builder builder = new BleScanRuleConfig.Builder();
        if (searchName != null && searchName.length() != 0) {
            builder.setDeviceName(true, searchName);
        }
        if (searchMac != null && searchMac.length() != 0) {
            builder.setDeviceMac(searchMac);
        }
        BleScanRuleConfig scanRuleConfig = builder.setAutoConnect(false).setScanTimeOut(10000).build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }

    private void startScan() {
        // Scan events: 99 when the scan starts, carrying its success flag; 4 for each result that
        // has a name; and 106 when the scan ends. Nameless devices produce nothing.
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                Log.i(TAG, "onScanStarted: " + success + ";主线程：" + isMainThread());
                JSONObject retObj = new JSONObject();
                retObj.put("code", "0");
                retObj.put("type", "99");
                retObj.put("msg", "开始扫描结果:" + success);
                retObj.put("version", version);
                uni_status_callback(retObj);
            }

            @Override
            public void onLeScan(BleDevice bleDevice) {
                super.onLeScan(bleDevice);
                if (!TextUtils.isEmpty(bleDevice.getName())) {
                    JSONObject retObj = new JSONObject();
                    retObj.put("code", "0");
                    retObj.put("flag", "1");
                    retObj.put("type", "4");
                    retObj.put("ble_name", bleDevice.getName());
                    retObj.put("ble_address", bleDevice.getMac());
                    // uuid and research_uuid both repeat the MAC address.
                    retObj.put("uuid", bleDevice.getMac());
                    retObj.put("research_uuid", bleDevice.getMac());
                    // FFValue is the data of the advertisement's first record whose type byte is
                    // FF; see getFFValueFromBroadcast.
                    retObj.put("FFValue", getFFValueFromBroadcast(bleDevice.getScanRecord()));// c7/c8 用来查询ff01
                    retObj.put("msg", "BLE扫描结果返回");
                    retObj.put("version", version);
                    uni_status_callback(retObj);
                }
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
                JSONObject retObj = new JSONObject();
                retObj.put("code", "0");
                retObj.put("type", "106");
                retObj.put("msg", "BLE扫描结束了");
                retObj.put("version", version);
                uni_status_callback(retObj);
            }
        });
    }

    // 根据广播 获取 ff01的查询数据(进对于C7/C8 来说)
    private String getFFValueFromBroadcast(byte[] broadcast) {
        // Walks the advertisement as length-prefixed records (a length byte, a type byte, then
        // data) and returns the first FF-type record's data as upper-case hex joined by spaces.
        // Example: 02 01 06 05 FF 12 34 56 78 skips the record at index 0, jumps to index 3, finds
        // length 5 with type FF and returns "12 34 56 78". Null or empty input, no matching
        // record, or a record that runs past the end gives an empty string.
        if (broadcast==null || broadcast.length==0){
            return "";
        }
        int byteNum = broadcast.length;
        String hexArr[] = new String[byteNum];
        for (int i = 0; i < broadcast.length; i++) {
            hexArr[i] = byteToHex(broadcast[i]).toUpperCase();
        }
        final String K = "FF";
        try {
            // A zero length byte advances by one, so zero padding is stepped over. The bound
            // byteNum - 2 keeps hexArr[i + 1] in range.
            for (int i = 0; i < byteNum - 2; ) {// broadcast
                int byteLength = Integer.parseInt(hexArr[i], 16);
                if (K.equals(hexArr[i + 1]) && byteLength > 1) {
                    String[] ffValueArr = new String[byteLength - 1];
                    System.arraycopy(hexArr, i + 2, ffValueArr, 0, ffValueArr.length);
                    return String.join(" ", ffValueArr);
                } else {
                    i += (byteLength + 1);
                }
            }
        } catch (Exception e) {
            // 广播数据格式不符时返回空
        }
        return "";
    }

    private String byteToHex(byte mByte) {
        // Masks with 0xFF so negative bytes map to 80-ff, then pads to two lower-case digits.
        // Example: (byte) -1 gives "ff", and 10 gives "0a".
        String hex = Integer.toHexString(mByte & 0xFF);
        if (hex.length() < 2) {
            hex = "0" + hex;
        }
        return hex;
    }

    private void uni_status_callback(JSONObject curJSONObject) {
        // Events are dropped until init has run. A failing invoke is logged, not rethrown, so a
        // JS-side error cannot break the BLE callback that raised the event.
        if (status_changed_callback != null) {
            try {
                status_changed_callback.invokeAndKeepAlive(curJSONObject);
            } catch (Exception e) {
                Log.i(TAG, "uni_status_callback: " + e.toString());
            }
        }
    }

    private boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    private boolean checkGPSIsOpen() {
        // Only the GPS provider counts, so network-only location returns false and blocks the scan
        // in onPermissionGranted.
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Receives every connection attempt made by connect(). Events run from 103 (step 2) through
     * 206, 207 and 208 (steps 3-5) to 204 (step 6), then 102 for ready (step 7) or 109 (step 8). A
     * failure is event 113 and a disconnect is type 2.
     */
    private BleGattCallback bleGattCallback = new BleGattCallback() {
        @Override
        public void onStartConnect() {
            Log.i(TAG, "onStartConnect: 开始连接; 主线程"+isMainThread());
            JSONObject retObj = new JSONObject();
            retObj.put("code", "0");
            retObj.put("type", "103");
            retObj.put("step", "2");
            retObj.put("msg", "开始连接");
            retObj.put("version", version);
            uni_status_callback(retObj);
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            stateQueryDevce = bleDevice;
            Log.i(TAG, "onConnectFail: 连接失败:" + exception.getDescription());
            JSONObject retObj = new JSONObject();
            Boolean is_time_out = false;
            // Timeout detection compares the library's exception description exactly; any other
            // wording leaves is_time_out false.
            if ("Timeout Exception Occurred!".equals(exception.getDescription())) {
                is_time_out = true;
            }

            try {
                // If the library still considers the device connected, the link is torn down and
                // its GATT closed before the stale-handle cleanup below.
                if (BleManager.getInstance().isConnected(bleDevice)) {
                    BleManager.getInstance().disconnect(bleDevice);
                    BluetoothGatt  bluetoothGatt_ = BleManager.getInstance().getBluetoothGatt(bleDevice);
                    bluetoothGatt_.close();
                }
            }catch (Exception e){
                Log.i(TAG,"catch onConnectFail: "+e.toString());
            }

            String ble_address = "";
            if(bleDevice!=null){
                ble_address = bleDevice.getMac();
            }
            // Cached characteristics are not cleared on failure; the next connectPrinter call does
            // that.
            scanGattConnects(ble_address);
            retObj.put("code", "0");
            retObj.put("type", "113");
            retObj.put("is_time_out", is_time_out);
            retObj.put("msg", "连接失败:" + exception.getDescription());
            retObj.put("name", bleDevice != null ? bleDevice.getName() : "");
            retObj.put("mac", bleDevice != null ? bleDevice.getMac() : "");
            uni_status_callback(retObj);
        }

        @Override
        public void onConnected(BleDevice bleDevice, BluetoothGatt gatt) {
            stateQueryDevce = bleDevice;
            Log.i(TAG, "onConnected: ");
            JSONObject retObj = new JSONObject();
            retObj.put("code", "0");
            retObj.put("type", "207");
            retObj.put("step", "4");
            retObj.put("msg", "等待开启服务发现");
            retObj.put("name", bleDevice != null ? bleDevice.getName() : "");
            retObj.put("mac", bleDevice != null ? bleDevice.getMac() : "");
            retObj.put("version", version);
            uni_status_callback(retObj);
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            stateQueryDevce = bleDevice;
            Log.i(TAG, "onDisConnected: 连接断开");

            // The V10G writer and the writer chosen by needSplitHex are cancelled on disconnect.
            // The cancel runs on a new thread so this callback does not wait for flowLock.
            new Thread() {
                // FlowWriteForV10G is always flagged, whatever needSplitHex says, because a V10G
                // print may be running. Only one notify() is issued, so one waiting writer is
                // woken.
                @Override
                public void run() {
                    synchronized (flowLock) {
                        FlowWriteForV10G.setCancalPrintFlag(true);
                        if(needSplitHex){
                            FlowWriteForQ7.setCancalPrintFlag(true);
                            flowLock.notify();
                        }else{
                            FlowWrite.setCancalPrintFlag(true);
                            flowLock.notify();
                        }
                    }
                }
            }.start();

            try {
                // Destroys BleManager's own connection object only while the library still reports
                // a link, then closes the GATT given to the callback. Errors are logged and the
                // cleanup continues.
                if (BleManager.getInstance().isConnected(bleDevice)) {
                    BleManager.getInstance().getBleBluetooth(bleDevice).destroy();
                }
                gatt.close();
            } catch (Exception e) {
                Log.i(TAG, "onDisConnected: " + e.toString());
            }
            String ble_address = "";
            if(bleDevice!=null){
                ble_address = bleDevice.getMac();
            }
            scanGattConnects(ble_address);
            // After this clear, print calls report the printer as disconnected and
            // queryConnectStatus shows no device, since stateQueryDevce, set above, is nulled too.
            initBleParam();
            JSONObject retObj = new JSONObject();
            retObj.put("code", "0");
            retObj.put("type", "2");
            retObj.put("msg", "连接断开了");
            retObj.put("function", "onDisConnected");
            retObj.put("name", bleDevice != null ? bleDevice.getName() : "");
            retObj.put("mac", bleDevice != null ? bleDevice.getMac() : "");
            retObj.put("version", version);
            uni_status_callback(retObj);
        }

        @Override
        public void onConnecting(BleDevice bleDevice, BluetoothGatt gatt) {
            stateQueryDevce = bleDevice;
            JSONObject retObj = new JSONObject();
            retObj.put("code", "0");
            retObj.put("type", "206");
            retObj.put("step", "3");
            retObj.put("msg", "链接中...");
            retObj.put("name", bleDevice != null ? bleDevice.getName() : "");
            retObj.put("mac", bleDevice != null ? bleDevice.getMac() : "");
            retObj.put("version", version);
            uni_status_callback(retObj);
        }

        @Override
        public void onDisConnecting(BleDevice bleDevice, BluetoothGatt gatt) {
        }

        @Override
        public void onServicesDiscoveredFail(BleDevice bleDevice, BleException exception) {
            Log.i(TAG, "onServicesDiscoveredFail: ");
            String ble_address = "";
            String ble_name = "";
            if (bleDevice != null) {
                ble_address = bleDevice.getMac();
                ble_name = bleDevice.getName();
            }
            JSONObject retObj = new JSONObject();
            retObj.put("code", "0");
            retObj.put("type", "202");
            retObj.put("msg", "发现服务失败");
            retObj.put("function", "onServicesDiscoveredFail");
            retObj.put("ble_address", ble_address);
            retObj.put("ble_name", ble_name);
            retObj.put("ble_mac", ble_address);
            retObj.put("version", version);
            uni_status_callback(retObj);
        }

        @Override
        public void onServicesDiscoveredSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status, List<BluetoothGattService> gattServiceList) {
            Log.i(TAG, "onServicesDiscoveredSuccess: ");
            // connectingDevice is first set here, so printing and subscriptions become possible
            // only once discovery has succeeded.
            connectingDevice = bleDevice;
            // serviceList is built per service as its label and UUID, each characteristic UUID
            // followed by |, then end;. Null services and characteristics are skipped.
            StringBuilder serviceListStringBuild = new StringBuilder();
            int gattserviceSize=0;
            if(gattServiceList!=null){
                gattserviceSize = gattServiceList.size();
                for (BluetoothGattService gattService : gattServiceList) {
                    if (gattService==null){
                        continue;
                    }
                    serviceListStringBuild.append("服务" + gattService.getUuid().toString() + "的特征值列表start:");
                    for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                        if (characteristic==null){
                            continue;
                        }
                        serviceListStringBuild.append(characteristic.getUuid().toString() + "|");
                    }
                    serviceListStringBuild.append("end;");
                }
            }
            // 上报发送服务
            JSONObject retObj = new JSONObject();
            retObj.put("code", "0");
            retObj.put("type", "204");
            retObj.put("msg", "服务发现成功,开始扫描特征值之前的通知");
            retObj.put("step", "6");
            retObj.put("function", "onServicesDiscoveredSuccess");
            retObj.put("gattserviceSize", gattserviceSize);
            retObj.put("serviceList", serviceListStringBuild.toString());
            retObj.put("name", bleDevice != null ? bleDevice.getName() : "");
            retObj.put("mac", bleDevice != null ? bleDevice.getMac() : "");
            retObj.put("version", version);
            uni_status_callback(retObj);

            // Characteristic lookup runs after the discovery event is sent. Ready needs both a
            // notify and a write-without-response characteristic, so a device with only
            // acknowledged write ends in event 109.
            getGattService(bleDevice, gattServiceList);
            JSONObject retObj2 = new JSONObject();
            if (charactristicNotiy != null && charactristicWriteWithNotResponse != null) {
                retObj2.put("code", "0");
                retObj2.put("type", "102");
                retObj2.put("step", "7");
                retObj2.put("msg", "特征值扫描成功,打印准备就绪");
                retObj2.put("function", "onServicesDiscoveredSuccess");
                retObj2.put("ble_address", connectingDevice.getMac());
                retObj2.put("ble_name", connectingDevice.getName());
                retObj2.put("ble_mac", connectingDevice.getMac());
                retObj2.put("version", version);
                uni_status_callback(retObj2);

                // The MTU request is issued at once and the subscription follows 200 ms later
                // through delayOpenNotification.
                if (isNeedSetMtu) setMtu(503);
                if (isNeedOpenNotify && charactristicNotiy != null) {
                    final JSONObject retObj3 = new JSONObject();
                    retObj3.put("code", "0");
                    retObj3.put("type", "209");
                    retObj3.put("step", "11");
                    retObj3.put("msg", "开始订阅通知回调");
                    retObj3.put("version", version);
                    retObj3.put("name", bleDevice != null ? bleDevice.getName() : "");
                    retObj3.put("mac", bleDevice != null ? bleDevice.getMac() : "");
                    uni_status_callback(retObj3);
                    delayOpenNotification();
                }
            } else {
                retObj2.put("code", "0");
                retObj2.put("type", "109");
                retObj2.put("msg", "连接成功,特征扫描失败");
                retObj2.put("step", "8");
                retObj2.put("charactristicNotiy", charactristicNotiy != null ? charactristicNotiy.getUuid().toString() : "null");
                retObj2.put("charactristicWriteWithNotResponse", charactristicWriteWithNotResponse != null ? charactristicWriteWithNotResponse.getUuid().toString() : "null");
                retObj2.put("function", "onServicesDiscoveredSuccess");
                retObj2.put("name", bleDevice != null ? bleDevice.getName() : "");
                retObj2.put("mac", bleDevice != null ? bleDevice.getMac() : "");
                retObj2.put("version", version);
                uni_status_callback(retObj2);
            }
        }

        @Override
        public void onServicesDiscovering(BleDevice bleDevice, BluetoothGatt gatt, boolean isExistSeviceInfo) {
            JSONObject retObj = new JSONObject();
            retObj.put("code", "0");
            retObj.put("type", "208");
            retObj.put("step", "5");
            retObj.put("msg", "开始发现服务");
            retObj.put("name", bleDevice != null ? bleDevice.getName() : "");
            retObj.put("mac", bleDevice != null ? bleDevice.getMac() : "");
            retObj.put("version", version);
            uni_status_callback(retObj);
        }
    };

    private void initBleParam() {
        // Resets the device references and every characteristic field; the configuration fields
        // and needSplitHex keep their values. It is called before each connect, on reinit, on
        // disconnect and when the adapter turns off. getGattService depends on it because it fills
        // only null fields.
        connectingDevice = null;
        stateQueryDevce = null;
        // 特征赋空
        charactristicNotiy = null;
        charactristicWrite = null;
        charactristicRead = null;
        charactristicWriteWithNotResponse = null;
        charactristicNotiyFordata = null;
        charactristicWriteWithNotResponseForCmd = null;
    }

    // 蓝牙监听广播
    private void register_bluethooth_Broadcast() {
        // ACTION_FOUND is in the filter, but the receiver acts only on adapter state changes.
        // Registered in init and unregistered in destroy.
        IntentFilter bluethoothMonitorFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        bluethoothMonitorFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(BluetoothReciever, bluethoothMonitorFilter);
    }

    private BroadcastReceiver BluetoothReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing state extra falls back to STATE_OFF, which also clears the cached
                // connection.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.STATE_OFF);
                Log.i(TAG, "==========此时蓝牙的状态是====22===="+state);
                printBTState(state);

            }
        }
    };

    private void printBTState(int state) {
        String printLeString = "";
        // Each branch, including default, sets non-empty text, so event 203 goes out for each
        // state change with the raw code and its label. Only STATE_OFF also clears cached state.
        switch (state) {

            case BluetoothAdapter.STATE_ON:
                printLeString = "已打开";
                Log.i(TAG, "=========蓝牙状态:" + printLeString + "=========" + state);
                break;
            case BluetoothAdapter.STATE_OFF:
                printLeString = "已关闭";
                initBleParam();
                Log.i(TAG, "============蓝牙状态:"+printLeString+"===========" + state);
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                printLeString = "正在关闭";
                Log.i(TAG, "========蓝牙状态:" + printLeString + "==============" + state);
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                printLeString = "正在打开";
                Log.i(TAG, "=====蓝牙状态:" + printLeString + "======" + state);
                break;
            default:
                printLeString=String.valueOf(state);
                Log.i(TAG, "=========蓝牙状态=========" + state);
                break;
        }

        // 状态文本非空时通知
        if (!"".equals(printLeString)){
            Log.i(TAG, "printBTState: "+printLeString);
            JSONObject retObj = new JSONObject();
            retObj.put("code", "0");
            retObj.put("type", "203");
            retObj.put("msg", "蓝牙状态");
            retObj.put("status_code", state);
            retObj.put("status", printLeString);
            retObj.put("version", version);
            uni_status_callback(retObj);
        }

    }

    //销毁
    @Override
    public void destroy() {
        // Unregisters the receiver, disconnects and closes the discovered device on the UI thread,
        // then disconnects all devices and destroys BleManager. If any step throws, BleManager is
        // still destroyed and unregistering is retried, ignoring its own failure because the
        // receiver may already be unregistered.
        try {
            mContext.unregisterReceiver(BluetoothReciever);
            if (connectingDevice != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BleManager.getInstance().disconnect(connectingDevice);
                        BluetoothGatt  bluetoothGatt_ = BleManager.getInstance().getBluetoothGatt(connectingDevice);
                        if (bluetoothGatt_ != null) bluetoothGatt_.close();
                    }
                });
            }
            BleManager.getInstance().disconnectAllDevice();
            BleManager.getInstance().destroy();
        } catch (Exception e) {
            BleManager.getInstance().destroy();
            try { mContext.unregisterReceiver(BluetoothReciever); } catch (Exception ignored) { }
            Log.i(TAG, "destroy: " + e.toString());
        }
        Log.i(TAG, "destroy: ");
    }
}
