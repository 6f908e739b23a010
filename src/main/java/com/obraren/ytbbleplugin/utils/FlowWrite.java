/*
 * Sends a hex string to a BLE characteristic as fixed-size packets, one at a time. flowWrite
 * decodes the string, splits it into a queue and sends the first packet. Each write success
 * reports progress and posts a delayed message to a private HandlerThread, and that thread's
 * handler sends the next packet. The pause and cancel flags are static, so every instance shares
 * them; they are read under the lock passed to the constructor. The handler thread is quit when
 * the job ends, and it is created only in the constructor.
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

import java.util.LinkedList;
import java.util.Queue;

public class FlowWrite {

    /**
     * These are shared by every instance, set through the static setters, and read under mFlagLock
     * inside write.
     */
    private static Boolean mIsNeedCancalPrintFlag;
    private static Boolean mIsCanWriteFlag;
    private String TAG = "YinTiBao_FlowWrite";
    private WTXWriteCallback mCallback;
    private int mCount;
    private int mTotalNum;
    private long mIntervalBetweenTwoPackage;
    private byte[] mData;
    private Queue<byte[]> mDataQueue;

    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private BluetoothGattCharacteristic mCharactristic;
    private BleDevice mDevice;
    /**
     * Lock supplied by the caller. It guards the flag checks and is the object a paused write
     * waits on, so resuming needs a notify on this same object.
     */
    private Object mFlagLock;

    public FlowWrite(BleDevice device, BluetoothGattCharacteristic characteristic, Object lock) {
        mDevice = device;
        mCharactristic = characteristic;
        mFlagLock = lock;

        // Packets after the first are sent from this thread, so a pause between packets blocks it
        // rather than the caller.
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
        mData = HexUtil.hexStringToBytes(data);
        mCallback = callback;
        mIsCanWriteFlag = true;
        mIsNeedCancalPrintFlag = false;
        // A null decode ends the job with a parameter error before anything is sent.
        if (mData == null) {
            callback.onParamsError("data is Null!");
            release();
            return;
        }
        if (mCount < 1) {
            callback.onParamsError("split count should higher than 0!");
            release();
            return;
        }
        // Example: 45 decoded bytes with splitCount 20 give packets of 20, 20 and 5 bytes, so
        // mTotalNum is 3.
        mDataQueue = splitByte(mData, mCount);
        mTotalNum = mDataQueue.size();
        write();
    }

    private void write() {
        byte[] data = null;
        synchronized (mFlagLock) {
            // Cancel is checked before the next packet is taken, so it takes effect between
            // packets.
            if (mIsNeedCancalPrintFlag) {
                mCallback.onCancalPrintSuccess();
                release();
                return;
            }
            // An empty queue means every packet was sent, and the job ends with no extra
            // completion callback.
            if (mDataQueue.peek() == null) {
                release();
                return;
            } else {
                data = mDataQueue.poll();
            }

            // The packet is already polled, so after a pause this same packet is the one sent.
            // Cancel is checked again on waking, and an interrupt is only printed.
            if (!mIsCanWriteFlag) {
                try {
                    mFlagLock.wait();
                    if (mIsNeedCancalPrintFlag) {
                        mCallback.onCancalPrintSuccess();
                        release();
                        return;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // The write is issued after leaving the synchronized block, so the lock is not held during
        // it.
        BleManager.getInstance().write(
                mDevice,
                mCharactristic.getService().getUuid().toString(),
                mCharactristic.getUuid().toString(),
                data,
                false,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(final int current, final int total, final byte[] justWrite) {
                        // Progress counts the packets no longer queued and does not use the
                        // library's current and total. With 3 packets, the first success sees 2
                        // still queued and reports 1 of 3.
                        int queueNum = mTotalNum - mDataQueue.size();
                        mCallback.onWriteSuccess(queueNum, mTotalNum, justWrite);
                        // The next packet goes out only after this success plus the interval, so
                        // one write is outstanding at a time.
                        Message message = mHandler.obtainMessage(BleMsg.MSG_FLOW_WRITE_NEXT);
                        mHandler.sendMessageDelayed(message, mIntervalBetweenTwoPackage);
                    }

                    @Override
                    public void onWriteFailure(final BleException exception) {
                        Log.i(TAG, "onWriteFailure: " + exception.toString());
                        // A failed packet ends the whole job, and nothing is retried.
                        mCallback.onWriteFailure(exception);
                        release();
                    }
                });
    }

    /**
     * Quits the looper and drops pending next-packet messages; both fields are nulled, so a second
     * call does nothing.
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
     * Rounds the chunk count up so the last chunk holds the remainder. 45 bytes at 20 give 3
     * chunks, the last of 5 bytes, while 40 bytes give 2 full chunks. An empty array gives an
     * empty queue.
     */
    private static Queue<byte[]> splitByte(byte[] bytes, int count) {
        Queue<byte[]> splitBytesQueue = new LinkedList<>();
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
     * The static setters change the flags for every instance at once. Neither one notifies
     * mFlagLock.
     */
    public static void setCanWriteFlag(Boolean flag) {
        mIsCanWriteFlag = flag;
    }

    public static void setCancalPrintFlag(Boolean flag) {
        mIsNeedCancalPrintFlag = flag;
    }

}
