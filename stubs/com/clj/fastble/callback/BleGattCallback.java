// Replacement for the FastBle fork (com.clj.fastble, not served by any registry): the steps of a
// connection, on the main thread.
package com.clj.fastble.callback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.List;

public abstract class BleGattCallback {

    public abstract void onStartConnect();

    /** Every attempt failed or timed out. */
    public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

    /** An attempt started: connectGatt was called. */
    public abstract void onConnecting(BleDevice bleDevice, BluetoothGatt gatt);

    public abstract void onConnected(BleDevice bleDevice, BluetoothGatt gatt);

    /** Service discovery starts; isExistSeviceInfo tells whether the gatt already lists services. */
    public abstract void onServicesDiscovering(BleDevice bleDevice, BluetoothGatt gatt, boolean isExistSeviceInfo);

    public abstract void onServicesDiscoveredSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status, List<BluetoothGattService> gattServiceList);

    public abstract void onServicesDiscoveredFail(BleDevice bleDevice, BleException exception);

    public abstract void onDisConnecting(BleDevice bleDevice, BluetoothGatt gatt);

    /** A connected link ended; isActiveDisConnected when this side asked for it. */
    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status);
}
