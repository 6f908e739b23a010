// Replacement for the FastBle fork that the BLE printer plug-in uses (com.clj.fastble, not served
// by any registry), written from its callers: scanning with a rule and a time-out, connecting with
// retries and a time-out, service discovery, writes, notifications and MTU requests, over the
// public android.bluetooth API. Every callback runs on the main thread.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one app-wide BLE manager whose callbacks run through a main-thread handler. A scan sends
 * each advertisement that passes the rule to onLeScan and each new MAC once to onScanning, until
 * cancelScan or the rule's time-out ends it. connect keeps one BleBluetooth per MAC in a locked
 * map, replacing an earlier one. The per-device calls look that entry up and hand the work to it,
 * or post a not-connected failure.
 */
public class BleManager {
    private static final BleManager INSTANCE = new BleManager();
    static final String NOT_CONNECTED = "This device is not connected!";

    Context context;
    Handler handler;
    boolean log;
    int reConnectCount;
    long reConnectInterval;
    long connectOverTime = 10000;
    long operateTimeout = 5000;
    private BluetoothAdapter adapter;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private final Map<String, BleBluetooth> connections = new LinkedHashMap<>();
    private volatile BleScanCallback scanCallback;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private List<BleDevice> scanResults = new ArrayList<>();
    private final Runnable scanTimeout = this::cancelScan;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    /**
     * Unlike FastBle's init, which sets things up only on its first call, each call here binds the
     * adapter again and empties the connection map.
     */
    public void init(Application application) {
        context = application;
        adapter = ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        handler = new Handler(Looper.getMainLooper());
        scanCallback = null;
        synchronized (connections) {
            connections.clear();
        }
    }

    public BleManager enableLog(boolean enable) {
        log = enable;
        return this;
    }

    /** count more attempts after a failed one, each interval ms later. */
    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = count;
        reConnectInterval = interval;
        return this;
    }

    /** How long one connection attempt may take. */
    public BleManager setConnectOverTime(long millis) {
        connectOverTime = millis;
        return this;
    }

    /** How long a write, a subscription or an MTU request may wait for its answer. */
    public BleManager setOperateTimeout(long millis) {
        operateTimeout = millis;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    /** Stops a running scan first. A scan that cannot start reports onScanStarted(false) only. */
    public void scan(BleScanCallback callback) {
        cancelScan();
        BleScanRuleConfig rule = scanRule;
        List<BleDevice> found = new ArrayList<>();
        scanResults = found;
        scanCallback = callback;
        leScanCallback = (device, rssi, scanRecord) -> {
            BleDevice bleDevice = new BleDevice(device, rssi, scanRecord, SystemClock.elapsedRealtimeNanos());
            handler.post(() -> {
                if (scanCallback != callback || !rule.matches(bleDevice)) {
                    return;
                }
                callback.onLeScan(bleDevice);
                for (BleDevice known : found) {
                    if (known.getMac().equals(bleDevice.getMac())) {
                        return;
                    }
                }
                found.add(bleDevice);
                callback.onScanning(bleDevice);
            });
        };
        boolean started = isBlueEnable() && adapter.startLeScan(leScanCallback);
        if (!started) {
            scanCallback = null;
        } else if (rule.getScanTimeOut() > 0) {
            handler.postDelayed(scanTimeout, rule.getScanTimeOut());
        }
        callback.onScanStarted(started);
    }

    /** Ends a running scan, which then reports the devices it found. */
    public void cancelScan() {
        BleScanCallback callback = scanCallback;
        if (callback == null) {
            return;
        }
        scanCallback = null;
        handler.removeCallbacks(scanTimeout);
        adapter.stopLeScan(leScanCallback);
        List<BleDevice> found = scanResults;
        handler.post(() -> callback.onScanFinished(new ArrayList<>(found)));
    }

    public void connect(String mac, BleGattCallback callback) {
        connect(new BleDevice(adapter.getRemoteDevice(mac), 0, null, 0), callback);
    }

    /** A new connection to a device replaces any earlier one to it. */
    public void connect(BleDevice device, BleGattCallback callback) {
        if (!isBlueEnable()) {
            handler.post(() -> callback.onConnectFail(device, new BleException("Bluetooth is not enabled!")));
            return;
        }
        BleBluetooth connection = new BleBluetooth(this, device, callback, scanRule.isAutoConnect());
        BleBluetooth earlier;
        synchronized (connections) {
            earlier = connections.put(device.getMac(), connection);
        }
        if (earlier != null) {
            earlier.destroy();
        }
        connection.connect();
    }

    public void disconnect(BleDevice device) {
        BleBluetooth connection = getBleBluetooth(device);
        if (connection != null) {
            connection.disconnect();
        }
    }

    public void disconnectAllDevice() {
        for (BleBluetooth connection : connections()) {
            connection.disconnect();
        }
    }

    /** Ends the scan and every connection. */
    public void destroy() {
        cancelScan();
        for (BleBluetooth connection : connections()) {
            connection.destroy();
        }
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> devices = new ArrayList<>();
        for (BleBluetooth connection : connections()) {
            if (connection.state == BluetoothProfile.STATE_CONNECTED) {
                devices.add(connection.device);
            }
        }
        return devices;
    }

    public BleBluetooth getBleBluetooth(BleDevice device) {
        if (device == null) {
            return null;
        }
        synchronized (connections) {
            return connections.get(device.getMac());
        }
    }

    public BluetoothGatt getBluetoothGatt(BleDevice device) {
        BleBluetooth connection = getBleBluetooth(device);
        return connection == null ? null : connection.gatt;
    }

    /** One of BluetoothProfile's STATE_DISCONNECTED, _CONNECTING, _CONNECTED, _DISCONNECTING. */
    public int getConnectState(BleDevice device) {
        BleBluetooth connection = getBleBluetooth(device);
        return connection == null ? BluetoothProfile.STATE_DISCONNECTED : connection.state;
    }

    public boolean isConnected(BleDevice device) {
        return getConnectState(device) == BluetoothProfile.STATE_CONNECTED;
    }

    public void notify(BleDevice device, String serviceUuid, String characteristicUuid, BleNotifyCallback callback) {
        BleBluetooth connection = getBleBluetooth(device);
        if (connection == null) {
            handler.post(() -> callback.onNotifyFailure(new BleException(NOT_CONNECTED)));
        } else {
            connection.notify(serviceUuid, characteristicUuid, callback);
        }
    }

    /** Writes data as one packet; split is always false here, so it is not acted on. */
    public void write(BleDevice device, String serviceUuid, String characteristicUuid, byte[] data, boolean split, BleWriteCallback callback) {
        BleBluetooth connection = getBleBluetooth(device);
        if (connection == null) {
            handler.post(() -> callback.onWriteFailure(new BleException(NOT_CONNECTED)));
        } else {
            connection.write(serviceUuid, characteristicUuid, data, callback);
        }
    }

    public void setMtu(BleDevice device, int mtu, BleMtuChangedCallback callback) {
        BleBluetooth connection = getBleBluetooth(device);
        if (connection == null) {
            handler.post(() -> callback.onSetMTUFailure(new BleException(NOT_CONNECTED)));
        } else {
            connection.setMtu(mtu, callback);
        }
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return adapter;
    }

    public boolean isBlueEnable() {
        return adapter != null && adapter.isEnabled();
    }

    public void enableBluetooth() {
        if (adapter != null) {
            adapter.enable();
        }
    }

    public void disableBluetooth() {
        if (adapter != null && adapter.isEnabled()) {
            adapter.disable();
        }
    }

    void remove(BleBluetooth connection) {
        synchronized (connections) {
            connections.remove(connection.device.getMac(), connection);
        }
    }

    private List<BleBluetooth> connections() {
        synchronized (connections) {
            return new ArrayList<>(connections.values());
        }
    }
}
