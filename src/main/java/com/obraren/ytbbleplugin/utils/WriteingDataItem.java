/*
 * Holds one queued payload for FlowWriteV2: its packets, the delay between them, and the
 * characteristic to write them to.
 */
package com.obraren.ytbbleplugin.utils;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Queue;

public class WriteingDataItem {
    public Queue<byte[]> mData;
    public long mIntervalBetweenPackage;
    public BluetoothGattCharacteristic mCharacteristic;
    public int mTotal;

    public WriteingDataItem(Queue<byte[]> data, long interPackageTime, BluetoothGattCharacteristic character) {
        mData = data;
        mIntervalBetweenPackage = interPackageTime;
        mCharacteristic = character;
        // Fixed at the starting packet count while mData shrinks, so mTotal minus the remaining
        // size gives progress.
        mTotal = data.size();
    }
}
