/*
 * Splits a byte array into a queue of fixed-size chunks, in the same way as FlowWriteV2.splitByte;
 * the method is private and is the class's only member.
 */
package com.obraren.ytbbleplugin.utils;

import java.util.LinkedList;
import java.util.Queue;

public class WriteUtils {

    /**
     * perCount must be positive. For example, 9 bytes with perCount 4 give chunks of 4, 4 and 1,
     * while empty data gives an empty queue.
     */
    private static Queue<byte[]> splitByte(byte[] data, int perCount) {
        Queue<byte[]> split = new LinkedList();
        int count = data.length / perCount;
        if(data.length % perCount != 0) {
            ++count;
        }

        if(count > 0) {
            for(int i = 0; i < count; ++i) {
                byte[] sub;
                if(count != 1 && i != count - 1) {
                    sub = new byte[perCount];
                    System.arraycopy(data, i * perCount, sub, 0, perCount);
                } else {
                    int newPerCount = data.length % perCount == 0?perCount:data.length % perCount;
                    sub = new byte[newPerCount];
                    System.arraycopy(data, i * perCount, sub, 0, newPerCount);
                }

                split.offer(sub);
            }
        }

        return split;
    }
}
