/*
 * Treats the key group itself as the plaintext: decrypt returns the first key and ignores the
 * secret bytes, while encrypt always throws. Generated keys are short words of upper-case letters,
 * and checkKeyGroup accepts any group.
 */
package com.alibaba.circe.algorithm;

import com.alibaba.circe.CirceAlgorithm;
import com.alibaba.circe.CirceAlgorithmAdmin;
import com.alibaba.circe.CirceAlgorithmException;
import com.alibaba.circe.CirceKeyInfo;
import com.alibaba.circe.internal.CirceUtil;

public class JustReturnKeyAlgorithm implements CirceAlgorithm, CirceAlgorithmAdmin {

    @Override
    public byte[] encrypt(byte[][] key, byte[] plainBytes) throws CirceAlgorithmException {
        throw new CirceAlgorithmException("the decrypt operation is NOT supported by JustReturnKey Algorithm!");
    }

    /**
     * Returns the key[0] array itself, so the caller and the group share the same bytes. A null
     * group throws NullPointerException, and an empty group throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public byte[] decrypt(byte[][] key, byte[] secretBytes) throws CirceAlgorithmException {
        // return first key!
        return key[0];
    }

    @Override
    public CirceKeyInfo[] getKeyGroupInfo() {
        CirceKeyInfo info = new CirceKeyInfo();
        return new CirceKeyInfo[] { info };
    }

    private static final char[] charSeq = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    @Override
    public byte[][] generateRandomKeyGroup() throws CirceAlgorithmException {
        try {
            // len is 6 to 9. Each character is drawn from A to Z, and UTF-8 encodes each one as a
            // single byte, so the key is 6 to 9 bytes long.
            int len = 6 + CirceUtil.RANDOM.nextInt(4);
            char[] chars = new char[len];
            for (int i = 0; i < len; ++i) {
                int idx = CirceUtil.RANDOM.nextInt(charSeq.length);
                chars[i] = charSeq[idx];
            }
            String s = new String(chars);
            return new byte[][] { s.getBytes("UTF-8") };
        } catch (Exception ex) {
            throw new CirceAlgorithmException("Exception when generateRandomKeyGroup: "
                                                      + ex.toString(),
                                              ex);
        }
    }

    /**
     * Accepts any input, including a null group, so no key shape is enforced.
     */
    @Override
    public void checkKeyGroup(byte[][] keyGroup) throws CirceAlgorithmException {
        // nothing to do!
        return;
    }
}
