/*
 * Queues hex-encoded payloads for a BLE device and sends them one packet at a time on its own
 * handler thread, with a per-payload delay between packets. addWriteData splits a payload into
 * packets, enqueues them as one item and posts a message. The handler thread then runs write,
 * which takes the head packet under the shared lock and hands it to BleManager. Each successful
 * write posts the next message after the item's interval, so sending runs as a chain of callback
 * and message; a failure ends the chain until addWriteData posts again. init must run first, and
 * setmDevice before any packet can go out.
 */
package com.obraren.ytbbleplugin.utils;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;
import com.obraren.ytbbleplugin.callback.WTXWriteCallback;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedDeque;

public class FlowWriteV2 {
    private static FlowWriteV2 flowWriteV2;
    /**
     * Lock object supplied by init; write holds it while choosing a packet, and waits on it while
     * writing is paused.
     */
    private Object mFlagLock;
    private WTXWriteCallback mWriteCallback;

    private String TAG = "YinTiBao_FlowWrite";
    /**
     * Items are sent in arrival order, and each item's packets are all drained before the next
     * item starts.
     */
    private Queue<WriteingDataItem> mDataQueue;
    private BleDevice mDevice;
    /**
     * When false, write blocks on mFlagLock before sending; init and resetParam set it back to
     * true.
     */
    private volatile Boolean mIsCanWriteFlag;
    // True from a packet's write until its callback, so a second message starts no second write.
    private volatile boolean mIsWriting;
    private Handler mWriteHandler;
    private HandlerThread mWriteHandlerThread;

    private FlowWriteV2(){

    }

    /**
     * Creates the single instance on first call; init must still be called on it before use.
     */
    public static FlowWriteV2 getInstance() {
        if (flowWriteV2 == null)
            flowWriteV2 = new FlowWriteV2();
        return flowWriteV2;
    }

    /**
     * Must run before addWriteData, write, resetParam or clearDataQueue, since it creates the
     * queue and, through startSendThread, the handler they use.
     */
    public void init(Object lock, WTXWriteCallback callback) {
        mFlagLock = lock;
        mWriteCallback = callback;
        mDataQueue = new ConcurrentLinkedDeque<WriteingDataItem>();
        mIsCanWriteFlag = true;
        startSendThread();
    }
    /**
     * Until a device is set, write returns without sending and the packets stay queued.
     */
    public void setmDevice(BleDevice device){
        mDevice = device;
    }

    public void startSendThread(){
        mWriteHandlerThread = new HandlerThread("WTXFlowWriteSendTHread");
        mWriteHandlerThread.start();
        mWriteHandler = new Handler(mWriteHandlerThread.getLooper()) {
            public void handleMessage(Message message) {
                super.handleMessage(message);
                // Only messages with what 17 trigger a write; addWriteData and the success
                // callback both post that code.
                if (message.what != 17) return;
                FlowWriteV2.this.write();
            };
        };
    }

    public void addWriteData(final String hex, BluetoothGattCharacteristic characteristic, final int perCount, final long intervalBetweenPackage){
        // A null or empty hex string queues nothing and posts no message.
        if (TextUtils.isEmpty(hex)){return;}
        byte[] data = HexUtil.hexStringToBytes(hex);
        // perCount must be positive, since splitByte divides by it; 10 bytes with perCount 4 give
        // packets of 4, 4 and 2.
        Queue<byte[]> datasq = splitByte(data, perCount);
        mDataQueue.add(new WriteingDataItem(datasq, intervalBetweenPackage ,characteristic));
        // Posting to the handler makes write run on the send thread rather than on the caller's
        // thread.
        Message msg = mWriteHandler.obtainMessage(17);
        mWriteHandler.sendMessage(msg);
        return;
    }


    public void write() {

        synchronized (mFlagLock) {
            if (mIsWriting) return;
            WriteingDataItem item;
            // Drops items at the head whose packets have all been sent. An item's last packet is
            // polled by an earlier write, so the empty item is removed only when the next message
            // reaches here; an empty deque returns at once.
            do{
                item =  mDataQueue.peek();
                if (item == null) return;
                if (item.mData.peek() == null) {
                    mDataQueue.poll();
                    item = null;
                }
            }while (mDataQueue.size() > 0 && item == null);

            // The handler thread blocks here until another thread calls notify on the lock object
            // from init; wait releases the lock in the meantime.
            if (!mIsCanWriteFlag) {
                try {
                    mFlagLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Checks again after the wait, since resetParam or clearDataQueue may have emptied the
            // queue, or replaced its head with new data, meanwhile. Returning here posts no further
            // message.
            if (mDevice == null || mDataQueue.peek() != item || item == null || item.mData.peek() == null){
                return;
            }



            // The position is counted after the poll, so it starts at 1: a 3-packet item reports 1
            // of 3 for its first packet and 3 of 3 for its last.
            final byte[] justWrite = item.mData.poll();
            final int totalNum = item.mTotal;
            final int currentPosition = item.mTotal - item.mData.size();
            final long intervalBetweenTwoPackage = item.mIntervalBetweenPackage;
            mIsWriting = true;
            // The false argument turns off the library's own splitting, so each packet from
            // splitByte goes out as a single write.
            BleManager.getInstance().write(
                    this.mDevice,
                    item.mCharacteristic.getService().getUuid().toString(),
                    item.mCharacteristic.getUuid().toString(),
                    justWrite,
                    false,
                    new BleWriteCallback() {
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            Log.i(TAG,"onWriteSuccess: write success, current: " + currentPosition
                                    + " total: " + totalNum
                                    + " justWrite: " + HexUtil.formatHexString(justWrite, true));
                            // Reports this class's own packet position and count rather than the
                            // library's current and total values.
                            FlowWriteV2.this.mWriteCallback.onWriteSuccess(currentPosition, totalNum, justWrite);
                            mIsWriting = false;
                            Message msg = FlowWriteV2.this.mWriteHandler.obtainMessage(17);
                            // The next packet is written only after this delay, and the delay
                            // comes from the item that was just written.
                            FlowWriteV2.this.mWriteHandler.sendMessageDelayed(msg, intervalBetweenTwoPackage);
                            return;

                        }

                        public void onWriteFailure(final BleException exception) {
                            Log.i(TAG,"onWriteFailure: " + exception.toString());
                            // No message is posted here, so remaining packets wait until a later
                            // addWriteData posts one.
                            mIsWriting = false;
                            FlowWriteV2.this.mWriteCallback.onWriteFailure(exception);
                            return;

                        };
                    });
            return;
        }


    }
    public void resetParam(){
        // Also drops any delayed next-packet message, so nothing queued before the reset is sent.
        mIsCanWriteFlag = true;
        mIsWriting = false;
        mDataQueue.clear();
        mWriteHandler.removeCallbacksAndMessages(null);
    }
    private void release() {
        if(mWriteHandlerThread != null) {
            mWriteHandlerThread.quit();
            mWriteHandlerThread = null;
        }

        if (mWriteHandler != null) {
            mWriteHandler.removeCallbacksAndMessages(null);
            mWriteHandler = null;
        }
        return;
    }
    /**
     * The last chunk holds the remainder, or a full perCount when the length divides evenly: 8
     * bytes with perCount 4 give two chunks of 4. Empty data gives an empty queue.
     */
    private static Queue<byte[]> splitByte(byte[] data, int perCount) {
        Queue<byte[]> split = new LinkedList<byte[]>();
        int count = data.length / perCount;
        if (data.length % perCount != 0) {
            count++;
        }

        if (count > 0) {
            for (int i = 0; i < count; i++) {
                byte[] sub;
                if (count == 1 || i == count - 1) {
                    int newPerCount = data.length % perCount == 0 ? perCount : data.length % perCount;
                    sub = new byte[newPerCount];
                    System.arraycopy(data, i * perCount, sub, 0, newPerCount);
                } else {
                    sub = new byte[perCount];
                    System.arraycopy(data, i * perCount, sub, 0, perCount);
                }
                split.offer(sub);
            }
        }
        return split;
    }
    /**
     * Setting false pauses the next write; setting true does not by itself wake a write already
     * waiting on the lock.
     */
    public void setCanWriteFlag(Boolean flag) {
        mIsCanWriteFlag = flag;
    }
    public void clearDataQueue() {
        // Unlike resetParam, this keeps mIsWriting and the pause flag; a packet already in flight
        // still posts its delayed message, which then finds the queue empty.
        mDataQueue.clear();
        mWriteHandler.removeCallbacksAndMessages(null);
    }
}
