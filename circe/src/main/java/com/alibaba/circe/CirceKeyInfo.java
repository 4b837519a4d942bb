package com.alibaba.circe;

/**
 * Length bounds, in bytes, of one key in an algorithm's key group.
 */
public class CirceKeyInfo {

    private int minLen;

    private int maxLen;

    public int getMinLen() {
        return minLen;
    }

    public void setMinLen(int minLen) {
        this.minLen = minLen;
    }

    public int getMaxLen() {
        return maxLen;
    }

    public void setMaxLen(int maxLen) {
        this.maxLen = maxLen;
    }
}
