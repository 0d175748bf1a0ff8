/*
 * Plain holder of the four style fields as ints, each 0 until set; nothing here parses or checks
 * them.
 */
package com.ey.sdk.base.model;

/**
 * The native interstitial style "delay;size;position;adSize".
 */
public class NativeStyle {
    /**
     * Counterpart of the first style field, which getNativeDis parses as seconds.
     */
    private int delayTime;
    private int size;
    private int position;
    private int adSize;

    public int getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getAdSize() {
        return adSize;
    }

    public void setAdSize(int adSize) {
        this.adSize = adSize;
    }
}
