package com.alibaba.circe.algorithm;

import com.alibaba.circe.CirceAlgorithmAdmin;
import com.alibaba.circe.CirceAlgorithmException;
import com.alibaba.circe.CirceDigestAlgorithm;
import com.alibaba.circe.CirceKeyInfo;
import com.alibaba.circe.internal.CirceUtil;

/**
 * Holds the key handling for digest classes that supply their own digest method. A valid group is
 * one non-null key of any length, and generated keys are 10 to 20 random bytes.
 */
public abstract class Md5Algorithm implements CirceDigestAlgorithm, CirceAlgorithmAdmin {

    @Override
    abstract public byte[] digest(byte[][] keyGroup, byte[] contentBytes)
                                                                         throws CirceAlgorithmException;

    public void checkKeyGroup(byte[][] keyGroup) throws CirceAlgorithmException {
        // check the key is of only 1 byte array
        if (null == keyGroup) {
            throw new NullPointerException("argument key is null!");
        }
        if (keyGroup.length != 1) {
            throw new CirceAlgorithmException("the key count must only 1 in group!");
        }
        // No length is checked, so an empty key passes.
        byte[] key = keyGroup[0];
        if (null == key) {
            throw new CirceAlgorithmException("the key in group is null!");
        }
    }

    public byte[][] generateRandomKeyGroup() {
        // random key of 10 to 20 bytes
        int len = CirceUtil.RANDOM.nextInt(11) + 10;
        // nextInt(11) gives 0 to 10, so len is 10 to 20, which checkKeyGroup accepts because it
        // sets no length bound.
        byte[] bytes = CirceUtil.generateRandomBytes(len);
        return new byte[][] { bytes };
    }

    public CirceKeyInfo[] getKeyGroupInfo() {
        // One slot with no limits set, matching checkKeyGroup's lack of a length rule.
        CirceKeyInfo[] ret = new CirceKeyInfo[1];
        CirceKeyInfo info = new CirceKeyInfo();
        ret[0] = info;
        return ret;
    }
}
