package com.alibaba.circe.internal.transfer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Key suits looked up by namespace, the server's reasons for the namespaces it gave no suit,
 * plus a modification stamp.
 */
public class KeyBox implements Serializable {
    private static final long serialVersionUID = -1460951862815340474L;

    private long modified;

    private Map<String, KeySuit> keySuitMap = new HashMap<String, KeySuit>();

    private Map<String, String> errMsgMap = new HashMap<String, String>();

    public long getModified() {
        return modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public Map<String, KeySuit> getKeySuitMap() {
        return keySuitMap;
    }

    public void setKeySuitMap(Map<String, KeySuit> keySuitMap) {
        this.keySuitMap = keySuitMap;
    }

    public Map<String, String> getErrMsgMap() {
        return errMsgMap;
    }

    public void setErrMsgMap(Map<String, String> errMsgMap) {
        this.errMsgMap = errMsgMap;
    }

    /**
     * Returns null both when the namespace is absent and when the map was set to null.
     */
    public KeySuit getKeySuit(String namespace) {
        return keySuitMap == null ? null : keySuitMap.get(namespace);
    }
}
