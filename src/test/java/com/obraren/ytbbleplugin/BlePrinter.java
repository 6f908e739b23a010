package com.obraren.ytbbleplugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.clj.fastble.utils.HexUtil;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * A BLE printer played by Robolectric's bluetooth shadows: it advertises, takes the connection the
 * app starts, offers its services, keeps each packet written to it in order and sends notifications.
 */
public class BlePrinter {
    static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    static final int WRITE_NR = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
    static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;

    public final BluetoothDevice device;
    /** Each packet written, as hex, in the order it arrived. */
    public final List<String> written = new CopyOnWriteArrayList<>();
    /** The characteristic id of each packet written. */
    public final List<String> targets = new CopyOnWriteArrayList<>();
    /** The characteristic id of each subscription the app made. */
    public final List<String> subscribed = new CopyOnWriteArrayList<>();
    /** When false, writes reach the printer but it never answers them. */
    public volatile boolean answersWrites = true;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    public BlePrinter(String mac, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
    }

    static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    /** A service with its characteristics given as id, properties, id, properties... */
    public BlePrinter service(String id, Object... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < characteristics.length; i += 2) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid((String) characteristics[i]), (Integer) characteristics[i + 1], 0);
            characteristic.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), 0));
            service.addCharacteristic(characteristic);
        }
        services.add(service);
        return this;
    }

    public void advertise(String scanRecordHex) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(device, -40, HexUtil.hexStringToBytes(scanRecordHex));
    }

    private ShadowBluetoothGatt lastGatt() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        return shadowOf(gatt);
    }

    /** Takes the connection the app started: offers the services, then reports the link up. */
    public void accept() {
        ShadowBluetoothGatt shadow = lastGatt();
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Recorder());
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadow.allowCharacteristicNotification(characteristic);
            }
        }
        shadow.notifyConnection(device.getAddress());
    }

    /** Fails the connection attempt the app started, as a device out of reach does. */
    public void refuse() {
        lastGatt().getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** Ends the link from the printer's side. */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    public void send(String characteristicId, String hex) {
        for (BluetoothGattService service : services) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid(characteristicId));
            if (characteristic != null) {
                app.onCharacteristicChanged(gatt, characteristic, HexUtil.hexStringToBytes(hex));
                return;
            }
        }
        throw new IllegalArgumentException(characteristicId);
    }

    public String allWritten() {
        return String.join("", written);
    }

    private class Recorder extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            targets.add(characteristic.getUuid().toString().substring(4, 8));
            written.add(HexUtil.formatHexString(characteristic.getValue(), false));
            if (answersWrites) {
                app.onCharacteristicWrite(g, characteristic, status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            subscribed.add(descriptor.getCharacteristic().getUuid().toString().substring(4, 8));
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }
    }
}
