/*
 * Encrypts and decrypts with AES using a single key held in a one-element key group, and generates
 * and checks such groups. encrypt and decrypt check only for nulls and the group size, then hand
 * the key straight to the JCE, so a wrong key length shows up as a wrapped cipher error.
 * checkKeyGroup enforces the 16-byte length up front. generateRandomKeyGroup produces exactly the
 * shape checkKeyGroup accepts.
 */
package com.alibaba.circe.algorithm;

import com.alibaba.circe.CirceAlgorithm;
import com.alibaba.circe.CirceAlgorithmAdmin;
import com.alibaba.circe.CirceAlgorithmException;
import com.alibaba.circe.CirceKeyInfo;
import com.alibaba.circe.internal.CirceUtil;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesAlgorithm implements CirceAlgorithm, CirceAlgorithmAdmin {

    private static final String AES_ALGORITHM = "AES";      // AES算法
    /**
     * This is the only length checkKeyGroup accepts and the length generateRandomKeyGroup draws,
     * so keys here are always 128-bit.
     */
    private static final int KEY_LEN = 16;      //AES密钥字节长度  16 * 8 = 128 bit

    @Override
    public byte[] decrypt(byte[][] key, byte[] secretBytes) throws CirceAlgorithmException {
        // check arguments
        if (null == key) {
            throw new NullPointerException("argument key is null!");
        }
        if (null == secretBytes) {
            throw new NullPointerException("argument secretBytes is null!");
        }
        // The null checks sit outside the try, so they escape as plain NullPointerException. A
        // group of any size other than one is rejected here, before the key is read.
        if (key.length != 1) {
            throw new CirceAlgorithmException("the key must only 1 in group!");
        }
        
        try {
            // pick the key, only 1 key should in group
            byte[] keyBytes = key[0];
            // crypt
            SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, AES_ALGORITHM);
            // The bare "AES" name leaves mode and padding to the provider's defaults. encrypt uses
            // the same name, which is what lets its output decrypt here.
            Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            return cipher.doFinal(secretBytes);
        } catch (Exception ex) {
            // Any failure inside the try is rethrown as CirceAlgorithmException with the original
            // as cause. Examples are a null or wrongly sized key, or ciphertext that does not
            // unpad.
            throw new CirceAlgorithmException("fail to decrypt in AES algorithm: " + ex.toString(), ex);
        }
    }

    @Override
    public byte[] encrypt(byte[][] key, byte[] plainBytes) throws CirceAlgorithmException {
        // check arguments
        if (null == key) {
            throw new NullPointerException("argument key is null!");
        }
        if (null == plainBytes) {
            throw new NullPointerException("argument plainBytes is null!");
        }
        if (key.length != 1) {
            throw new CirceAlgorithmException("the key count must only 1 in group!");
        }
        
        try {
            // pick the key, only 1 key should in group
            byte[] keyBytes = key[0];
            // crypt
            SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, AES_ALGORITHM);
            Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            return cipher.doFinal(plainBytes);
        } catch (Exception ex) {
            throw new CirceAlgorithmException("fail to encrypt in AES algorithm: " + ex.toString(), ex);
        }
    }

    @Override
    public void checkKeyGroup(byte[][] keyGroup) throws CirceAlgorithmException {
        // check the key is of only 1 byte array
        if (null == keyGroup) {
            throw new NullPointerException("argument key is null!");
        }
        if (keyGroup.length != 1) {
            throw new CirceAlgorithmException("the key count must only 1 in group!");
        }
        byte[] key = keyGroup[0];
        if (null == key) {
            throw new CirceAlgorithmException("the key in group is null!");
        }

        // Length is the only rule on the key bytes; their content is not inspected.
        if (key.length != KEY_LEN) {
            throw new CirceAlgorithmException("the key length(" + key.length + ") is illegal, must be " + KEY_LEN + " bytes(128 bits)!");
        }
    }

    @Override
    public byte[][] generateRandomKeyGroup() {
        byte[] bytes = CirceUtil.generateRandomBytes(KEY_LEN);
        return new byte[][]{bytes};
    }

    @Override
    public CirceKeyInfo[] getKeyGroupInfo() {
        // Reports one key slot whose minimum and maximum are both 16 bytes, the same bound
        // checkKeyGroup applies.
        CirceKeyInfo[] ret = new CirceKeyInfo[1];
        CirceKeyInfo info = new CirceKeyInfo();
        info.setMinLen(KEY_LEN);
        info.setMaxLen(KEY_LEN);
        ret[0] = info;
        return ret;
    }
    
}
