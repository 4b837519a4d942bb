/*
 * Serializable value object with plain getters and setters and no checks, so any value, null
 * included, is stored as given.
 */
package com.alibaba.circe.internal.transfer;

import java.io.Serializable;

/**
 * One version of a key: the class name of its algorithm, its key group and its dates (null for
 * none).
 */
public class KeyElement implements Serializable {
    /**
     * Kept fixed so that serialized elements can be read back after compatible class changes.
     * Changing it makes existing serialized data fail to deserialize.
     */
    private static final long serialVersionUID = 4817360825127964871L;

    private int version;

    private String algorithm;

    private byte[][] keyGroup;

    /**
     * Boxed so that null can mean no date. Unboxing a null into a long throws
     * NullPointerException.
     */
    private Long effectiveDate;

    private Long expiryDate;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * Returns the stored arrays themselves, so a caller who changes them changes this element's
     * keys.
     */
    public byte[][] getKeyGroup() {
        return keyGroup;
    }

    public void setKeyGroup(byte[][] keyGroup) {
        this.keyGroup = keyGroup;
    }

    public Long getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(Long effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public Long getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Long expiryDate) {
        this.expiryDate = expiryDate;
    }
}
