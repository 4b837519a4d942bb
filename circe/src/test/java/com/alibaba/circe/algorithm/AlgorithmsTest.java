/*
 * Runs each algorithm class directly, without a key server: round trips for the ciphers, sign and
 * verify for DSA, a fixed HMAC-MD5 result, and key-group checks for all six classes. Every key
 * comes from the algorithm's own generateRandomKeyGroup, so the tests also require each generator
 * to make groups that its own check accepts.
 */
package com.alibaba.circe.algorithm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.circe.CirceAlgorithmAdmin;
import com.alibaba.circe.CirceAlgorithmException;
import com.alibaba.circe.internal.CirceUtil;

import java.util.Arrays;

import org.junit.Test;

public class AlgorithmsTest {

    /**
     * 21 bytes is a multiple of neither 8 nor 16, so every block cipher here has to pad it. The
     * text is ASCII, so getBytes gives the same bytes under common default charsets.
     */
    private static final byte[] PLAIN = "plain text of 21 byte".getBytes();

    @Test
    public void aesRoundTripAndKeyLengthCheck() throws Exception {
        AesAlgorithm aes = new AesAlgorithm();
        byte[][] key = aes.generateRandomKeyGroup();
        byte[] secret = aes.encrypt(key, PLAIN);
        assertFalse(Arrays.equals(PLAIN, secret));
        assertArrayEquals(PLAIN, aes.decrypt(key, secret));
        try {
            // A 15 byte key is one short of the smallest AES key length, so the check must refuse
            // it with CirceAlgorithmException. Any other exception escapes and fails the test.
            aes.checkKeyGroup(new byte[][] { new byte[15] });
            fail("a 15 byte AES key was accepted");
        } catch (CirceAlgorithmException expected) {
        }
    }

    @Test
    public void blowfishRoundTripWithBlankPadding() throws Exception {
        BlowfishAlgorithm blowfish = new BlowfishAlgorithm();
        byte[][] key = blowfish.generateRandomKeyGroup();
        byte[] secret = blowfish.encrypt(key, PLAIN);
        // The 21 plain bytes must come out as whole 8 byte blocks, so the output is at least 24
        // bytes.
        assertEquals(0, secret.length % 8);
        assertArrayEquals(PLAIN, blowfish.decrypt(key, secret));
        // Each of these must come back byte for byte, so decrypt must not take the plain's own
        // trailing blanks for padding. The empty string covers zero-length input.
        for (String blanks : new String[] { "ends in blanks  ", "   ", "" }) {
            byte[] plain = blanks.getBytes();
            assertArrayEquals(blanks, plain, blowfish.decrypt(key, blowfish.encrypt(key, plain)));
        }
        try {
            // Cutting one byte leaves a length that is not a whole number of 8 byte blocks, and
            // the refusal must come as CirceAlgorithmException.
            blowfish.decrypt(key, Arrays.copyOf(secret, secret.length - 1));
            fail("input whose length is not a multiple of 8 was decrypted");
        } catch (CirceAlgorithmException expected) {
        }
    }

    @Test
    public void cookieBlowfishRoundTripAndOtherKey() throws Exception {
        CookieBlowfishAlgorithm cookie = new CookieBlowfishAlgorithm();
        byte[][] key = cookie.generateRandomKeyGroup();
        byte[] secret = cookie.encrypt(key, PLAIN);
        assertArrayEquals(PLAIN, cookie.decrypt(key, secret));
        // With another random key, decrypt may fail on padding or return other bytes. Both
        // outcomes pass; only getting PLAIN back fails.
        try {
            assertFalse(Arrays.equals(PLAIN, cookie.decrypt(cookie.generateRandomKeyGroup(), secret)));
        } catch (CirceAlgorithmException badPadding) {
        }
    }

    @Test
    public void dsaSignAndVerify() throws Exception {
        DsaAlgorithm dsa = new DsaAlgorithm();
        byte[][] key = dsa.generateRandomKeyGroup();
        byte[] signature = dsa.sign(key, PLAIN);
        assertTrue(dsa.verify(key, PLAIN, signature));
        assertFalse(dsa.verify(key, "altered".getBytes(), signature));
    }

    @Test
    public void hmacMd5MatchesRfc2202() throws Exception {
        // The expected hex is the known HMAC-MD5 result for this key and message. It also requires
        // bytes2HexString to write two lowercase digits per byte, which gives 32 characters for
        // the 16 byte digest.
        byte[] key = new byte[16];
        Arrays.fill(key, (byte) 0x0b);
        byte[] digest = new HmacMd5Algorithm().digest(new byte[][] { key }, "Hi There".getBytes("US-ASCII"));
        assertEquals("9294727a3638bb1c13f48ef8158bfc9d", CirceUtil.bytes2HexString(digest));
    }

    @Test
    public void justReturnKeyDecryptsToFirstKeyAndRefusesEncrypt() throws Exception {
        JustReturnKeyAlgorithm algorithm = new JustReturnKeyAlgorithm();
        byte[][] key = algorithm.generateRandomKeyGroup();
        // The input is ignored: decrypt gives back the group's first key whatever bytes it is
        // handed.
        assertArrayEquals(key[0], algorithm.decrypt(key, PLAIN));
        try {
            algorithm.encrypt(key, PLAIN);
            fail("JustReturnKey encrypted");
        } catch (CirceAlgorithmException expected) {
        }
    }

    @Test
    public void generatedGroupsPassTheirOwnCheckAndKeyCountIsChecked() throws Exception {
        CirceAlgorithmAdmin[] admins = { new AesAlgorithm(), new BlowfishAlgorithm(), new CookieBlowfishAlgorithm(),
                new DsaAlgorithm(), new HmacMd5Algorithm(), new JustReturnKeyAlgorithm() };
        for (CirceAlgorithmAdmin admin : admins) {
            byte[][] group = admin.generateRandomKeyGroup();
            admin.checkKeyGroup(group);
            if (admin instanceof JustReturnKeyAlgorithm) {
                continue; // it checks nothing
            }
            try {
                // Arrays.copyOf adds one null entry, making the group one key too long. Each check
                // must refuse it by count with CirceAlgorithmException, because only that
                // exception is caught; failing on the null instead fails the test.
                admin.checkKeyGroup(Arrays.copyOf(group, group.length + 1));
                fail(admin.getClass().getSimpleName() + " accepted a group with a key too many");
            } catch (CirceAlgorithmException expected) {
            }
        }
    }
}
