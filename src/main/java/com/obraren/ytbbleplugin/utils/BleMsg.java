/*
 * Message code that makes a flow writer's handler send its next packet.
 */
package com.obraren.ytbbleplugin.utils;

public class BleMsg {

    public static final int MSG_FLOW_WRITE_NEXT = 0x11;

}
