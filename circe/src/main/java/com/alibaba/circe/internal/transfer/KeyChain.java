/*
 * Holds the versions of one key as an ordered list and picks one either by key version or by the
 * time it takes effect. Both lookups scan from the end, so later entries win over earlier ones.
 */
package com.alibaba.circe.internal.transfer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class KeyChain implements Serializable {
    private static final long serialVersionUID = 1738517565639421185L;

    private long modified;

    private List<KeyElement> keyElementList = new ArrayList<KeyElement>();

    public long getModified() {
        return modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public List<KeyElement> getKeyElementList() {
        return keyElementList;
    }

    public void setKeyElementList(List<KeyElement> keyElementList) {
        this.keyElementList = keyElementList;
    }

    /**
     * Returns the last element whose effective date is null or strictly before time; with dates
     * 100 then 200, times 150 and 200 both give the first. Null if none qualifies.
     */
    public KeyElement getCurrentVersion(long time) {
        for (int idx = keyElementList.size() - 1; idx >= 0; idx--) {
            KeyElement keyElement = keyElementList.get(idx);
            Long effectiveDate = keyElement.getEffectiveDate();
            if (effectiveDate == null || effectiveDate < time) {
                return keyElement;
            }
        }
        return null;
    }

    /**
     * With duplicate versions, the one nearest the end of the list is returned.
     */
    public KeyElement getKeyElement(int version) {
        for (int idx = keyElementList.size() - 1; idx >= 0; idx--) {
            KeyElement element = keyElementList.get(idx);
            if (element.getVersion() == version) {
                return element;
            }
        }
        return null;
    }

}
