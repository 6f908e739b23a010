// Replacement for the FastBle fork (com.clj.fastble, not served by any registry): one device's
// link. It connects through connectGatt with retries and a time-out, discovers the services, and
// runs writes, subscriptions and MTU requests, each answered by the gatt or by the operate
// time-out. Callbacks are handed to the main thread.
package com.clj.fastble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

public class BleBluetooth {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final BleDevice device;
    volatile int state = BluetoothProfile.STATE_DISCONNECTED;
    volatile BluetoothGatt gatt;
    private final BleManager manager;
    private final boolean autoConnect;
    private volatile BleGattCallback callback;
    private int retriesLeft;
    private boolean activeDisconnect;
    private volatile byte[] writingData;
    private final Map<String, BleNotifyCallback> notifyCallbacks = new ConcurrentHashMap<>();
    private final Pending<BleWriteCallback> writing = new Pending<>(BleWriteCallback::onWriteFailure);
    private final Pending<BleNotifyCallback> subscribing = new Pending<>(BleNotifyCallback::onNotifyFailure);
    private final Pending<BleMtuChangedCallback> changingMtu = new Pending<>(BleMtuChangedCallback::onSetMTUFailure);

    private final Runnable connectTimeout = () -> {
        if (state == BluetoothProfile.STATE_CONNECTING) {
            state = BluetoothProfile.STATE_DISCONNECTED;
            closeGatt();
            retryOrFail(new BleException(BleException.TIMEOUT));
        }
    };

    BleBluetooth(BleManager manager, BleDevice device, BleGattCallback callback, boolean autoConnect) {
        this.manager = manager;
        this.device = device;
        this.callback = callback;
        this.autoConnect = autoConnect;
        this.retriesLeft = manager.reConnectCount;
    }

    void connect() {
        callback.onStartConnect();
        attempt();
    }

    private void attempt() {
        BleGattCallback owner = callback;
        if (owner == null) {
            return;
        }
        state = BluetoothProfile.STATE_CONNECTING;
        gatt = device.getDevice().connectGatt(manager.context, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
        manager.handler.postDelayed(connectTimeout, manager.connectOverTime);
        owner.onConnecting(device, gatt);
    }

    private void retryOrFail(BleException exception) {
        if (retriesLeft > 0) {
            retriesLeft--;
            manager.handler.postDelayed(this::attempt, manager.reConnectInterval);
            return;
        }
        manager.remove(this);
        BleGattCallback owner = callback;
        if (owner != null) {
            owner.onConnectFail(device, exception);
        }
    }

    /** Cancels a connection attempt, or asks the device to disconnect. */
    void disconnect() {
        activeDisconnect = true;
        if (state == BluetoothProfile.STATE_CONNECTING) {
            destroy();
        } else if (state == BluetoothProfile.STATE_CONNECTED) {
            state = BluetoothProfile.STATE_DISCONNECTING;
            callback.onDisConnecting(device, gatt);
            gatt.disconnect();
        }
    }

    /** Closes the link at once; a connected link reports its end to its owner. */
    public void destroy() {
        BleGattCallback owner = callback;
        callback = null;
        int was = state;
        state = BluetoothProfile.STATE_DISCONNECTED;
        manager.handler.removeCallbacks(connectTimeout);
        manager.remove(this);
        BluetoothGatt closed = gatt;
        closeGatt();
        if (owner != null && (was == BluetoothProfile.STATE_CONNECTED || was == BluetoothProfile.STATE_DISCONNECTING)) {
            manager.handler.post(() -> owner.onDisConnected(true, device, closed, BluetoothGatt.GATT_SUCCESS));
        }
    }

    private void closeGatt() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    void write(String serviceUuid, String characteristicUuid, byte[] data, BleWriteCallback writeCallback) {
        BluetoothGattCharacteristic target = find(serviceUuid, characteristicUuid);
        if (target == null || data == null) {
            manager.handler.post(() -> writeCallback.onWriteFailure(new BleException("This characteristic cannot be written!")));
            return;
        }
        writingData = data;
        writing.start(writeCallback);
        int result;
        if (Build.VERSION.SDK_INT >= 33) {
            result = gatt.writeCharacteristic(target, data, target.getWriteType());
        } else {
            target.setValue(data);
            result = gatt.writeCharacteristic(target) ? BluetoothStatusCodes.SUCCESS : BluetoothGatt.GATT_FAILURE;
        }
        if (result != BluetoothStatusCodes.SUCCESS) {
            writing.fail(writeCallback, "Gatt write failed: " + result);
        }
    }

    void notify(String serviceUuid, String characteristicUuid, BleNotifyCallback notifyCallback) {
        BluetoothGattCharacteristic target = find(serviceUuid, characteristicUuid);
        BluetoothGattDescriptor config = target == null ? null : target.getDescriptor(CLIENT_CONFIG);
        if (config == null || !gatt.setCharacteristicNotification(target, true)) {
            manager.handler.post(() -> notifyCallback.onNotifyFailure(new BleException("This characteristic does not notify!")));
            return;
        }
        notifyCallbacks.put(target.getUuid().toString(), notifyCallback);
        subscribing.start(notifyCallback);
        byte[] value = (target.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        int result;
        if (Build.VERSION.SDK_INT >= 33) {
            result = gatt.writeDescriptor(config, value);
        } else {
            config.setValue(value);
            result = gatt.writeDescriptor(config) ? BluetoothStatusCodes.SUCCESS : BluetoothGatt.GATT_FAILURE;
        }
        if (result != BluetoothStatusCodes.SUCCESS) {
            notifyCallbacks.remove(target.getUuid().toString(), notifyCallback);
            subscribing.fail(notifyCallback, "Gatt descriptor write failed: " + result);
        }
    }

    void setMtu(int mtu, BleMtuChangedCallback mtuCallback) {
        if (state != BluetoothProfile.STATE_CONNECTED) {
            manager.handler.post(() -> mtuCallback.onSetMTUFailure(new BleException(BleManager.NOT_CONNECTED)));
            return;
        }
        changingMtu.start(mtuCallback);
        if (!gatt.requestMtu(mtu)) {
            changingMtu.fail(mtuCallback, "Gatt requestMtu failed");
        }
    }

    private BluetoothGattCharacteristic find(String serviceUuid, String characteristicUuid) {
        BluetoothGattService service = state == BluetoothProfile.STATE_CONNECTED ? gatt.getService(UUID.fromString(serviceUuid)) : null;
        return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
    }

    private void connectionChanged(BleGattCallback owner, BluetoothGatt changed, int status, int newState) {
        if (manager.log) {
            Log.i("BleBluetooth", device.getMac() + " state " + newState + " status " + status);
        }
        if (owner == null || changed != gatt) {
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED && state == BluetoothProfile.STATE_CONNECTING) {
            manager.handler.removeCallbacks(connectTimeout);
            state = BluetoothProfile.STATE_CONNECTED;
            owner.onConnected(device, changed);
            owner.onServicesDiscovering(device, changed, !changed.getServices().isEmpty());
            if (!changed.discoverServices()) {
                owner.onServicesDiscoveredFail(device, new BleException("Gatt service discovery failed"));
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED && state == BluetoothProfile.STATE_CONNECTING) {
            manager.handler.removeCallbacks(connectTimeout);
            state = BluetoothProfile.STATE_DISCONNECTED;
            closeGatt();
            retryOrFail(new BleException("Gatt connection failed: " + status));
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED && state != BluetoothProfile.STATE_DISCONNECTED) {
            state = BluetoothProfile.STATE_DISCONNECTED;
            manager.remove(this);
            changed.close();
            owner.onDisConnected(activeDisconnect, device, changed, status);
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt changed, int status, int newState) {
            BleGattCallback owner = callback;
            manager.handler.post(() -> connectionChanged(owner, changed, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt discovered, int status) {
            BleGattCallback owner = callback;
            if (owner == null) {
                return;
            }
            manager.handler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    owner.onServicesDiscoveredSuccess(device, discovered, status, discovered.getServices());
                } else {
                    owner.onServicesDiscoveredFail(device, new BleException("Gatt service discovery failed: " + status));
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt written, BluetoothGattCharacteristic characteristic, int status) {
            byte[] data = writingData;
            writing.answer(status, writeCallback -> writeCallback.onWriteSuccess(1, 1, data));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt written, BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                notifyCallbacks.remove(descriptor.getCharacteristic().getUuid().toString());
            }
            subscribing.answer(status, BleNotifyCallback::onNotifySuccess);
        }

        @Override
        public void onMtuChanged(BluetoothGatt changed, int mtu, int status) {
            changingMtu.answer(status, mtuCallback -> mtuCallback.onMtuChanged(mtu));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt changed, BluetoothGattCharacteristic characteristic, byte[] value) {
            BleNotifyCallback notifyCallback = notifyCallbacks.get(characteristic.getUuid().toString());
            if (notifyCallback != null) {
                byte[] data = value.clone();
                manager.handler.post(() -> notifyCallback.onCharacteristicChanged(data));
            }
        }

        /** Before Android 13 the value comes on the characteristic. */
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt changed, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(changed, characteristic, characteristic.getValue());
        }
    };

    /** The one operation of a kind that waits for the gatt's answer, or for the operate time-out. */
    private final class Pending<T> implements Runnable {
        private final AtomicReference<T> waiting = new AtomicReference<>();
        private final BiConsumer<T, BleException> failure;

        Pending(BiConsumer<T, BleException> failure) {
            this.failure = failure;
        }

        void start(T operationCallback) {
            waiting.set(operationCallback);
            manager.handler.postDelayed(this, manager.operateTimeout);
        }

        void answer(int status, java.util.function.Consumer<T> success) {
            T operationCallback = waiting.getAndSet(null);
            if (operationCallback == null) {
                return;
            }
            manager.handler.removeCallbacks(this);
            manager.handler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    success.accept(operationCallback);
                } else {
                    failure.accept(operationCallback, new BleException("Gatt operation failed: " + status));
                }
            });
        }

        void fail(T operationCallback, String why) {
            if (waiting.compareAndSet(operationCallback, null)) {
                manager.handler.removeCallbacks(this);
                manager.handler.post(() -> failure.accept(operationCallback, new BleException(why)));
            }
        }

        @Override
        public void run() {
            T operationCallback = waiting.getAndSet(null);
            if (operationCallback != null) {
                failure.accept(operationCallback, new BleException(BleException.TIMEOUT));
            }
        }
    }
}
