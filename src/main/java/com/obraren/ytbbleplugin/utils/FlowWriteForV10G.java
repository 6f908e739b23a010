/*
 * Sends a hex string to a BLE characteristic as fixed-size packets under a credit scheme.
 * flowWrite decodes and splits the data, resets the static credit and sends the first packet. Each
 * write spends one credit. Each success reports progress along with the credit held before that
 * packet, and posts a delayed message to a high-priority HandlerThread, which sends the next
 * packet. When the credit is zero, the writer waits on the caller's lock until notified, then
 * rechecks cancel and the credit.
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
import com.obraren.ytbbleplugin.callback.WTXWriteCallbackV10g;

import java.util.LinkedList;
import java.util.Queue;

public class FlowWriteForV10G {

    /**
     * Static and shared by all instances; it is read at the start of each write and again after
     * waking.
     */
    private static Boolean mIsNeedCancalPrintFlag;
    /**
     * Static and volatile because setCredit writes it from other threads. It is reset to 10 at the
     * start of each job.
     */
    private static volatile int currentCredit = 10;
    private static Boolean mIsCanWriteFlag;
    private String TAG = "YinTiBao";
    private WTXWriteCallbackV10g mCallback;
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
     * Lock supplied by the caller. A writer with no credit waits on it, so new credit only takes
     * effect after a notify on this same object.
     */
    private Object mFlagLock;

    public FlowWriteForV10G(BleDevice device, BluetoothGattCharacteristic characteristic, Object lock) {
        mDevice = device;
        mCharactristic = characteristic;
        mFlagLock = lock;

        mHandlerThread = new HandlerThread("WTXFlowWriteV10G");
        // The priority is set before the thread starts; every packet after the first is sent from
        // this thread.
        mHandlerThread.setPriority(Thread.MAX_PRIORITY);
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


    public void flowWrite(String data, int splitCount, int intervalTime, final WTXWriteCallbackV10g callback) {
        mCount = splitCount;
        mIntervalBetweenTwoPackage = intervalTime;
        mData = HexUtil.hexStringToBytes(data);
        mCallback = callback;
        currentCredit = 10;
        // Cancel is cleared, so one left from an earlier job does not stop this one.
        mIsNeedCancalPrintFlag = false;
        // A null decode ends the job with a parameter error before any credit is spent.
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
        // Example: 100 bytes at 20 give 5 packets, all of which fit within the first 10 credits.
        mDataQueue = splitByte(mData, mCount);
        mTotalNum = mDataQueue.size();
        write();
    }

    private void write() {
        synchronized (mFlagLock) {
            if (mIsNeedCancalPrintFlag) {
                mCallback.onCancalPrintSuccess();
                release();
                return;
            }

            // An empty queue means every packet was sent, and the job ends with no completion
            // callback.
            if (mDataQueue.peek() == null) {
                release();
                return;
            }

            // Each call sends at most one packet. With credit, it polls a packet, spends one
            // credit and breaks; without credit, it waits and then loops. A fresh job sends
            // packets 1 to 10 reporting credit 10 down to 1, then the 11th waits.
            while (true) {
                if (currentCredit > 0) {
                    byte[] data = mDataQueue.poll();
                    // The value is kept in a local, so the callback reports this packet's credit
                    // even if setCredit changes the field later.
                    int sendUseCredit = currentCredit;
                    currentCredit--;
                    // The write is issued while mFlagLock is held, so any thread needing the lock
                    // waits until this call returns.
                    BleManager.getInstance().write(mDevice, mCharactristic.getService().getUuid().toString(),
                            mCharactristic.getUuid().toString(), data, false, new BleWriteCallback() {
                                @Override
                                public void onWriteSuccess(final int current, final int total, final byte[] justWrite) {
                                    // Progress counts the packets no longer queued: with 5
                                    // packets, the first success reports 1 of 5.
                                    int queueNum = mTotalNum - mDataQueue.size();
                                    mCallback.onWriteSuccess(queueNum, mTotalNum, justWrite, sendUseCredit);
                                    // The next packet goes out only after this success plus the
                                    // interval, even when credit remains.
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
                    break;
                } else {
                    try {
                        // wait releases the lock. Only a notify on it wakes the writer, and
                        // setCredit alone does not.
                        mFlagLock.wait();
                        // If there is no cancel, the loop tests the credit again, so waking with
                        // the credit still at 0 leads to another wait.
                        if (mIsNeedCancalPrintFlag) {
                            mCallback.onCancalPrintSuccess();
                            release();
                            return;
                        }
                    } catch (InterruptedException e) {
                        // An interrupt is only printed, and the loop tries again.
                        e.printStackTrace();
                    }
                }
            }
        }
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
     * Splits by ceiling division: 25 bytes at 10 give 10, 10 and 5. An empty array gives no
     * packets.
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


    public static void setCanWriteFlag(Boolean flag) {
        mIsCanWriteFlag = flag;
    }

    public static void setCancalPrintFlag(Boolean flag) {
        mIsNeedCancalPrintFlag = flag;
    }

    /**
     * Replaces the credit rather than adding to it: setCredit(5) while 2 remain allows 5 more
     * packets.
     */
    public static void setCredit(int credit) {
        currentCredit = credit;
    }

}
