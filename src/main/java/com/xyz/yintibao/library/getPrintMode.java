/*
 * Static lookup returning PrinterModel.DataBean settings for a BLE device name.
 */
package com.xyz.yintibao.library;

public class getPrintMode {


    private static PrinterModel model;


    public static PrinterModel.DataBean getPrintMode(String bleName) {
        return PrinterModel.getModel(bleName);

    }
}
