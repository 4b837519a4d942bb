/*
 * Tests the version header that CirceUtil adds in front of cipher bytes and strips off again.
 */
package com.alibaba.circe.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class CirceUtilTest {

    @Test
    public void versionHeaderMergesAndParsesBack() {
        byte[] secret = { 7, 8, 9 };
        // 258 is 0x0102, so 1 at index 3 and 2 at index 4 fix the version's low bytes as
        // big-endian. The length of 8, minus the 3 data bytes, leaves a 5 byte header.
        byte[] merged = CirceUtil.mergeCipherWithVersion(secret, 258);
        assertEquals(8, merged.length);
        assertEquals(1, merged[3]);
        assertEquals(2, merged[4]);
        assertArrayEquals(secret, CirceUtil.parseCipherWithVersion(merged));
    }

    @Test
    public void dataWithoutHeaderComesBackUnchanged() {
        byte[] plain = { 1, 2, 3, 4, 5, 6 };
        // Data without a header must come back as the very same array, not a copy.
        assertSame(plain, CirceUtil.parseCipherWithVersion(plain));
    }
}
