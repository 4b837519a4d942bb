/*
 * Checks that CirceAlgorithmManager builds the named class, hands back the same instance on later
 * lookups, and reports a name it cannot load as CirceAlgorithmException.
 */
package com.alibaba.circe.internal;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.circe.CirceAlgorithmException;
import com.alibaba.circe.algorithm.AesAlgorithm;

import org.junit.Test;

public class CirceAlgorithmManagerTest {

    @Test
    public void loadsOneInstancePerClassNameAndWrapsUnknownNames() throws Exception {
        Object first = CirceAlgorithmManager.getAlgorithmFromName(AesAlgorithm.class.getName());
        assertTrue(first instanceof AesAlgorithm);
        // assertSame requires the cached instance itself, not an equal new one.
        assertSame(first, CirceAlgorithmManager.getAlgorithmFromName(AesAlgorithm.class.getName()));
        try {
            CirceAlgorithmManager.getAlgorithmFromName("com.alibaba.circe.algorithm.NoSuchAlgorithm");
            fail("an unknown class name was loaded");
        } catch (CirceAlgorithmException expected) {
        }
    }
}
