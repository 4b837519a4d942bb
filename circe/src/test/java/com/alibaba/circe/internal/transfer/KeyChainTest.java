/*
 * Checks that KeyChain chooses the current version by effective date at a given time.
 */
package com.alibaba.circe.internal.transfer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KeyChainTest {

    @Test
    public void currentVersionPassesOverElementNotYetEffective() {
        KeyChain chain = new KeyChain();
        chain.getKeyElementList().add(element(1, null));
        chain.getKeyElementList().add(element(2, 1000L));
        chain.getKeyElementList().add(element(3, 5000L));
        // At 2000, version 1 has no date, version 2 took effect at 1000 and version 3 waits until
        // 5000. The expected 2 is therefore the highest version already in effect, not the last
        // element in the list.
        assertEquals(2, chain.getCurrentVersion(2000L).getVersion());
    }

    private static KeyElement element(int version, Long effectiveDate) {
        KeyElement element = new KeyElement();
        element.setVersion(version);
        element.setEffectiveDate(effectiveDate);
        return element;
    }
}
