/*
 * Overrides the inherited digest with an HMAC-MD5 built through the JCE Mac API. A new Mac is made
 * on every call, so no Mac is shared between calls or threads. The arguments are checked before
 * any crypto work starts.
 */
package com.alibaba.circe.algorithm;

import com.alibaba.circe.CirceAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keyed MD5 digest: the HMAC-MD5 of the content under the group's one key.
 */
public class HmacMd5Algorithm extends Md5Algorithm {

    private static final String HMAC_MD5_ALGORITHM = "HmacMD5";

    @Override
    public byte[] digest(byte[][] keyGroup, byte[] contentBytes) throws CirceAlgorithmException {
        // check arguments
        if (null == keyGroup) {
            throw new NullPointerException("argument key is null!");
        }
        if (null == contentBytes) {
            throw new NullPointerException("argument contentBytes is null!");
        }
        // Only the key count is checked here. An empty key makes SecretKeySpec throw
        // IllegalArgumentException, which the catch below wraps.
        if (keyGroup.length != 1) {
            throw new CirceAlgorithmException("the key count must only 1 in group!");
        }

        // Every failure in this block, from a missing provider to a bad key, leaves as
        // CirceAlgorithmException with the cause kept.
        try {
            Mac mac = Mac.getInstance(HMAC_MD5_ALGORITHM);
            mac.init(new SecretKeySpec(keyGroup[0], HMAC_MD5_ALGORITHM));
            return mac.doFinal(contentBytes);
        } catch (Exception ex) {
            throw new CirceAlgorithmException("fail to digest in HmacMD5 algorithm: " + ex.toString(), ex);
        }
    }
}
