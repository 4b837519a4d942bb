/*
 * Groups key chains by key name along with a modification time; callers fetch the chain for a name
 * and then pick a key version from it.
 */
package com.alibaba.circe.internal.transfer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class KeySuit implements Serializable {
    private static final long serialVersionUID = -3409338857873625209L;

    private long modified;

    private Map<String, KeyChain> keyChainMap = new HashMap<String, KeyChain>();

    public long getModified() {
        return modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public Map<String, KeyChain> getKeyChainMap() {
        return keyChainMap;
    }

    public void setKeyChainMap(Map<String, KeyChain> keyChainMap) {
        this.keyChainMap = keyChainMap;
    }

    /**
     * Returns null when the map is null or has no chain for the name.
     */
    public KeyChain getKeyChain(String keyName) {
        return keyChainMap == null ? null : keyChainMap.get(keyName);
    }
}
