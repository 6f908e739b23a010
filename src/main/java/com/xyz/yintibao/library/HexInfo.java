/*
 * Immutable holder pairing a hex string with white and black dot counts; each value is set once in
 * the constructor and read through getters.
 */
package com.xyz.yintibao.library;

public class HexInfo {

    private int whiteDot;
    private int blackDot;
    private String hex;

    public HexInfo(int whiteDot, int blackDot, String hex) {
        this.whiteDot = whiteDot;
        this.blackDot = blackDot;
        this.hex = hex;
    }

    public int getWhiteDot() {
        return whiteDot;
    }

    public int getBlackDot() {
        return blackDot;
    }

    public String getHex() {
        return hex;
    }

}
