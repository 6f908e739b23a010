/*
 * Sends hex data to a BLE characteristic packet by packet, keeping the packets in a list of
 * queues. If the data contains the "#@" separator, each hex segment is split by splitCount into
 * its own queue. Otherwise the packet size is rounded down to a multiple of 56, and every packet
 * gets a one-element queue. write drains the front queue and removes it once it is found empty;
 * only at that point does it act on cancel. Each success reports progress and posts a delayed
 * message to a private HandlerThread, which sends the next packet. The static pause and cancel
 * flags are shared by all instances and read under the caller's lock.
 */
package com.obraren.ytbbleplugin.utils;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;
import com.obraren.ytbbleplugin.callback.WTXWriteCallback;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class FlowWriteForQ7 {

    private static Boolean mIsNeedCancalPrintFlag;
    private static Boolean mIsCanWriteFlag;
    private String TAG = "YinTiBao_FlowWrite";
    private WTXWriteCallback mCallback;
    private int mCount;
    private int mTotalNum;
    private long mIntervalBetweenTwoPackage;
    private byte[] mData;
    private Queue<byte[]> mDataQueue;
    /**
     * String.split reads this separator as a regex, and neither of its two characters has a
     * special meaning there.
     */
    private String hexSplitSymbol = "#@";
    /**
     * Holds one queue per segment or, without a separator, one per packet; the front queue is the
     * one being sent.
     */
    private List<Queue<byte[]>> mSendDataList = new ArrayList<>();


    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private BluetoothGattCharacteristic mCharactristic;
    private BleDevice mDevice;
    /**
     * Lock supplied by the caller; a paused write waits on it, so resuming needs a notify on this
     * same object.
     */
    private Object mFlagLock;

    public FlowWriteForQ7(BleDevice device, BluetoothGattCharacteristic characteristic, Object lock) {
        mDevice = device;
        mCharactristic = characteristic;
        mFlagLock = lock;

        mHandlerThread = new HandlerThread("WTXFlowWrite");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == BleMsg.MSG_FLOW_WRITE_NEXT) {
                    write();
                }
            }
        };
    }


    public void flowWrite(String data, int splitCount, int intervalTime, final WTXWriteCallback callback) {
        mCount = splitCount;
        mIntervalBetweenTwoPackage = intervalTime;
        mCallback = callback;
        mIsCanWriteFlag = true;
        mIsNeedCancalPrintFlag = false;
        // Clearing the list and the count keeps an earlier job's leftovers from being sent or
        // counted.
        mSendDataList.clear();
        mTotalNum = 0;
        if (data.contains(hexSplitSymbol)) {
            if (mCount < 1) {
                callback.onParamsError("split count should higher than 0!");
                release();
                return;
            }
            // Example: "A1B2C3#@D4" with splitCount 2 gives segments of 3 and 1 bytes, queues of
            // [2,1] and [1] bytes, and mTotalNum 3.
            String[] hexList = data.split(hexSplitSymbol);
            for (int i = 0; i < hexList.length; i++) {
                Queue<byte[]> mDataQueue = splitByte(HexUtil.hexStringToBytes(hexList[i]), mCount);
                mTotalNum = mTotalNum + mDataQueue.size();
                // Two separators in a row give an empty segment, which has no packet to send.
                if (!mDataQueue.isEmpty()) mSendDataList.add(mDataQueue);
            }
        } else {
            // 按56字节的整数倍分包
            mCount = splitCount / 56 * 56;
            // Example: splitCount 200 becomes 168 (three times 56), while 50 becomes 0 and is
            // rejected here.
            if (mCount < 1) {
                callback.onParamsError("split count should higher than 0!");
                release();
                return;
            }
            // A null decode gives an empty queue, so the list stays empty and the job ends below
            // with "data is Null!".
            Queue<byte[]> mDataQueue = splitByte(HexUtil.hexStringToBytes(data), mCount);
            mTotalNum = mDataQueue.size();
            // Giving each packet its own queue makes write treat every packet as a segment, so
            // cancel is checked before each packet after the first.
            for (byte[] itemData : mDataQueue) {
                Queue<byte[]> dataQueue = new LinkedList<>();
                dataQueue.add(itemData);
                mSendDataList.add(dataQueue);
            }
            Log.i(TAG, "flowWrite: perCount：" + mCount);
        }

        if (mSendDataList == null || mSendDataList.isEmpty()) {
            callback.onParamsError("data is Null!");
            release();
            return;
        }
        if (mCount < 1) {
            callback.onParamsError("split count should higher than 0!");
            release();
            return;
        }
        write();
    }

    private void write() {
        byte[] data = null;
        synchronized (mFlagLock) {
            if (mSendDataList == null || mSendDataList.isEmpty()) {
                release();
                return;
            }
            // An empty front queue has already had its last packet sent. It is removed here, and
            // this is the only place cancel is acted on, dropping all the remaining queues.
            if (mSendDataList.get(0).peek() == null) {
                mSendDataList.remove(0);
                if (mIsNeedCancalPrintFlag) {
                    mSendDataList.clear();
                    mCallback.onCancalPrintSuccess();
                    release();
                    return;
                }
                // No queue left means the job is done, and it ends with no completion callback.
                if (mSendDataList.isEmpty()) {
                    release();
                    return;
                } else {
                    if (mSendDataList == null) {
                        release();
                        return;
                    }
                    data = mSendDataList.get(0).poll();
                }
            } else {
                data = mSendDataList.get(0).poll();
            }
            // Pause is checked for every packet after that packet has been polled. After waking,
            // the polled packet is sent, and an interrupt is only printed.
            if (!mIsCanWriteFlag) {
                try {
                    mFlagLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
        BleManager.getInstance().write(
                mDevice,
                mCharactristic.getService().getUuid().toString(),
                mCharactristic.getUuid().toString(),
                data,
                false,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(final int current, final int total, final byte[] justWrite) {
                        // Progress is the total minus the packets still held in any queue, so
                        // emptied or removed queues count as sent. With queues [2,1] and [1], 2
                        // packets remain after the first success, giving 1 of 3; after the last, 0
                        // remain, giving 3 of 3.
                        int queueNum = 0;
                        if (mSendDataList == null || mSendDataList.isEmpty()) {
                            queueNum = mTotalNum;
                        } else {
                            int leftNum = 0;
                            for (int i = 0; i < mSendDataList.size(); i++) {
                                leftNum = leftNum + mSendDataList.get(i).size();
                            }
                            queueNum = mTotalNum - leftNum;
                        }
                        mCallback.onWriteSuccess(queueNum, mTotalNum, justWrite);
                        // The next packet follows only this success plus the interval, so one
                        // write is outstanding at a time.
                        Message message = mHandler.obtainMessage(BleMsg.MSG_FLOW_WRITE_NEXT);
                        mHandler.sendMessageDelayed(message, mIntervalBetweenTwoPackage);
                    }

                    @Override
                    public void onWriteFailure(final BleException exception) {
                        Log.i(TAG, "onWriteFailure: " + exception.toString());
                        // A failed packet ends the job, and nothing is retried.
                        mCallback.onWriteFailure(exception);
                        release();
                    }
                });
    }

    /**
     * Quits the looper and drops pending messages; both fields are nulled, so a second call does
     * nothing.
     */
    private void release() {
        if (mHandlerThread != null) {
            mHandlerThread.quit();
            mHandlerThread = null;
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    /**
     * Splits by ceiling division, so the last chunk holds the remainder: 7 bytes at 3 give chunks
     * of 3, 3 and 1. A null input, such as a failed decode, gives an empty queue.
     */
    private static Queue<byte[]> splitByte(byte[] bytes, int count) {
        Queue<byte[]> splitBytesQueue = new LinkedList<>();
        // 空数据时返回空队列
        if (bytes == null) {
            return splitBytesQueue;
        }
        int totalNum = bytes.length / count;
        if (bytes.length % count != 0) {
            totalNum += 1;
        }
        if (totalNum > 0) {
            for (int i = 0; i < totalNum; i++) {
                byte[] data;
                int totalLen = 0;
                // 只有一包，或者最后一包时
                if (totalNum == 1 || i == (totalNum - 1)) {
                    // 如果正好整数倍（刚好能分完整的几包）
                    if (bytes.length % count == 0) {
                        totalLen = count;
                    } else {
                        // 如果最后一包，不够count个字节
                        totalLen = bytes.length % count;
                    }
                    data = new byte[totalLen];  //如果余数不等于0，那么最后一包字节长度就不够count个了
                    System.arraycopy(bytes, i * count, data, 0, totalLen);
                } else {
                    totalLen = count;
                    data = new byte[totalLen];
                    System.arraycopy(bytes, i * count, data, 0, totalLen);
                }
                splitBytesQueue.offer(data);
            }
        }
        return splitBytesQueue;
    }


    /**
     * The static setters affect every instance at once, and neither notifies mFlagLock.
     */
    public static void setCanWriteFlag(Boolean flag) {
        mIsCanWriteFlag = flag;
    }

    public static void setCancalPrintFlag(Boolean flag) {
        mIsNeedCancalPrintFlag = flag;
    }

}
