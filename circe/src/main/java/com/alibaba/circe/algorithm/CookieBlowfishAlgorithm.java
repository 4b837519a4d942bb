/*
 * Encrypts and decrypts with Blowfish in CBC mode with PKCS5 padding, through the CryptixCrypto
 * provider, using one key of 5 to 56 bytes. Both directions build the same fixed 8-byte IV, so
 * anything encrypt produces decrypts here with the same key. The padding lets content of any
 * length round-trip unchanged. Key groups are generated and checked by the same rules as
 * BlowfishAlgorithm.
 */
package com.alibaba.circe.algorithm;

import com.alibaba.circe.CirceAlgorithm;
import com.alibaba.circe.CirceAlgorithmAdmin;
import com.alibaba.circe.CirceAlgorithmException;
import com.alibaba.circe.CirceKeyInfo;
import com.alibaba.circe.internal.CirceUtil;

import cryptix.jce.provider.CryptixCrypto;

import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CookieBlowfishAlgorithm implements CirceAlgorithm, CirceAlgorithmAdmin {

    private static final String BLOWFISH_ALGORITHM = "Blowfish";// blowfish
    /**
     * PKCS5Padding always adds 1 to 8 bytes to reach a multiple of 8; 10 bytes encrypt to 16, and
     * 16 bytes encrypt to 24. Decryption removes the padding again.
     */
    private static final String CIPHER_NAME = "Blowfish/CBC/PKCS5Padding";
    private static final String PROVIDER_NAME = "CryptixCrypto";  //provider

    /** max key length, 56 bytes*/
    private static final int  MAX_KEY_LEN = 56;      
    
    /** min key length, 5 bytes*/
    private static final int  MIN_KEY_LEN = 5; 
    
    @Override
    public byte[] decrypt(byte[][] key, byte[] secretBytes) throws CirceAlgorithmException {
        // check arguments
        if (null == key) {
            throw new NullPointerException("argument key is null!");
        }
        if (null == secretBytes) {
            throw new NullPointerException("argument secretBytes is null!");
        }
        if (key.length != 1) {
            throw new CirceAlgorithmException("the key must only 1 in group!");
        }

        try {
            // The JCA ignores a provider name that is already installed, so calling this on every
            // call leaves one registration.
            Security.addProvider(new CryptixCrypto());
            Cipher cipher = Cipher.getInstance(CIPHER_NAME, PROVIDER_NAME);
            SecretKeySpec skeySpec = new SecretKeySpec(key[0], BLOWFISH_ALGORITHM);
            // This IV must match the one in encrypt byte for byte. In CBC mode the first decrypted
            // block depends on it, so changing only one copy garbles the first 8 bytes of the
            // output.
            byte[] ivBytes= new byte[]{20,(byte)142,(byte)220,(byte)136,(byte)220,(byte)219,48,92}; 
            AlgorithmParameterSpec iv = new IvParameterSpec(ivBytes); 
            // Unlike BlowfishAlgorithm, which passes no IV, this init supplies one explicitly.
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            // Ciphertext whose length is not a multiple of 8, or whose padding is malformed, makes
            // doFinal throw; the catch below wraps that error.
            return cipher.doFinal(secretBytes);
        } catch (Exception ex) {
            throw new CirceAlgorithmException("fail to decrypt in CookieBlowfish algorithm: " + ex.toString(), ex);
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
            Security.addProvider(new CryptixCrypto());
            Cipher cipher = Cipher.getInstance(CIPHER_NAME, PROVIDER_NAME);
            SecretKeySpec skeySpec = new SecretKeySpec(key[0], BLOWFISH_ALGORITHM);
            
            // Same bytes as the IV in decrypt; the two copies must change together.
            byte[] ivBytes= new byte[]{20,(byte)142,(byte)220,(byte)136,(byte)220,(byte)219,48,92}; 
            AlgorithmParameterSpec iv = new IvParameterSpec(ivBytes); 
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            
            return cipher.doFinal(plainBytes);
        } catch (Exception ex) {
            throw new CirceAlgorithmException("fail to decrypt in CookieBlowfish algorithm: " + ex.toString(), ex);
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

        // Only checkKeyGroup applies this range; encrypt and decrypt leave key-length errors to
        // the cipher.
        if (key.length < MIN_KEY_LEN || key.length > MAX_KEY_LEN) {
            String errMsg = String.format("the key length(%d) is illegal, must be %d~%d bytes!",
                                          key.length, MIN_KEY_LEN, MAX_KEY_LEN);
            throw new CirceAlgorithmException(errMsg);
        }
    }

    @Override
    public byte[][] generateRandomKeyGroup() throws CirceAlgorithmException {
        // random key length between 15 and 55 bytes
        int len = MIN_KEY_LEN + CirceUtil.RANDOM.nextInt(41) + 10;
        // The length is 15 to 55, because nextInt(41) adds 0 to 40 to 15, which keeps it inside
        // the range checkKeyGroup accepts.
        byte[] bytes = CirceUtil.generateRandomBytes(len);
        return new byte[][]{bytes};
    }

    @Override
    public CirceKeyInfo[] getKeyGroupInfo() {
        CirceKeyInfo[] ret = new CirceKeyInfo[1];
        CirceKeyInfo info = new CirceKeyInfo();
        // Reports one slot bounded by the same 5 and 56 bytes checkKeyGroup enforces.
        info.setMinLen(MIN_KEY_LEN);
        info.setMaxLen(MAX_KEY_LEN);
        ret[0] = info;
        return ret;
    }
}
