/*
 * Encrypts and decrypts with Blowfish in CBC mode without cipher padding, through the
 * CryptixCrypto provider, using one key of 5 to 56 bytes. Because the cipher adds no padding,
 * encrypt frames the content in blanks so the length becomes a multiple of 8. decrypt strips that
 * frame by counting trailing blanks, or by reading a digit in the first byte when the content
 * itself ends in a blank. The provider is registered on every call before the cipher is looked up.
 */
package com.alibaba.circe.algorithm;

import com.alibaba.circe.CirceAlgorithm;
import com.alibaba.circe.CirceAlgorithmAdmin;
import com.alibaba.circe.CirceAlgorithmException;
import com.alibaba.circe.CirceKeyInfo;
import com.alibaba.circe.internal.CirceUtil;

import cryptix.jce.provider.CryptixCrypto;

import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BlowfishAlgorithm implements CirceAlgorithm, CirceAlgorithmAdmin {

    private static final String BLOWFISH_ALGORITHM = "Blowfish";// blowfish算法
    private static final String CIPHER_NAME = "Blowfish/CBC/NoPadding";      //  密钥算法
    private static final String PROVIDER_NAME = "CryptixCrypto";  //provider
    /**
     * These blanks go before the content and again after it, followed by extra fill blanks. Since
     * 12 + 12 = 24 is a multiple of 8, only the content length decides how much fill is needed.
     */
    private static final byte[] BLANK_BYTES = "            ".getBytes();      //  12个空格的填充字节
    
    /** 支持的加密密钥最长长度, 56 bytes*/
    private static final int  MAX_KEY_LEN = 56;      
    
    /** 支持的加密密钥最短长度, 5 bytes*/
    private static final int  MIN_KEY_LEN = 5; 
    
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
            // addProvider leaves the installed list unchanged and returns -1 when a provider of
            // that name is already present, so repeated calls keep a single registration.
            Security.addProvider(new CryptixCrypto());
            Cipher cipher = Cipher.getInstance(CIPHER_NAME, PROVIDER_NAME);
            SecretKeySpec skeySpec = new SecretKeySpec(key[0], BLOWFISH_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            
            // padding format: (blank(12 bytes) + user's content， size % 8 = 0) + blank(12 bytes) + blank(suffix blanks to make size % 8 =0)
            // when the user's content ends with a blank, the first byte is the digit of the suffix blanks' count instead
            byte[] plain = new byte[BLANK_BYTES.length * 2 + plainBytes.length + (8 - plainBytes.length % 8)%8];
            // Worked size: 3 content bytes give (8 - 3) % 8 = 5 fill blanks and 24 + 3 + 5 = 32
            // bytes in total. 8 content bytes give (8 - 0) % 8 = 0, so the outer % 8 stops a whole
            // block of fill from being added.
            System.arraycopy(BLANK_BYTES, 0, plain, 0, BLANK_BYTES.length);
            System.arraycopy(plainBytes, 0, plain, BLANK_BYTES.length, plainBytes.length);
            System.arraycopy(BLANK_BYTES, 0, plain, BLANK_BYTES.length + plainBytes.length, BLANK_BYTES.length);
            System.arraycopy(BLANK_BYTES, 0, plain, BLANK_BYTES.length * 2 + plainBytes.length, (8 - plainBytes.length % 8)%8);
            // A trailing space in the content could not be told apart from the frame. So the first
            // prefix blank is replaced by the fill count as a digit; for example "ab " gets 5 fill
            // blanks and plain[0] = '5'.
            if (plainBytes.length > 0 && plainBytes[plainBytes.length - 1] == 32) {
                plain[0] = (byte) ('0' + (8 - plainBytes.length % 8) % 8);
            }
                
            return cipher.doFinal(plain);
        } catch (Exception ex) {
            throw new CirceAlgorithmException("fail to encrypt in Blowfish algorithm: " + ex.toString(), ex);
        }
    }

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
        // NoPadding CBC processes only whole 8-byte blocks, so other lengths are rejected before
        // the cipher is built. An empty input passes this check, then fails at buffer[0] inside
        // the try and is wrapped.
        if (secretBytes.length %8  !=0){
            throw new CirceAlgorithmException("the size of secret bytes must be mutiple of 8!");
        }
        
        try{
            Security.addProvider(new CryptixCrypto());
            Cipher cipher = Cipher.getInstance(CIPHER_NAME, PROVIDER_NAME);
            SecretKeySpec skeySpec = new SecretKeySpec(key[0], BLOWFISH_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] buffer = cipher.doFinal(secretBytes);
            
            // check the padding data
            int blankLength = 0;
            // Counts trailing spaces but stops above index 12, so the 12-byte prefix is never
            // counted. For "abc" this finds 12 + 5 = 17.
            for (int i = buffer.length; i>BLANK_BYTES.length && buffer[i-1] == 32; --i) {
                blankLength++;
            }
            // A leading '0' to '7' marks content that ended in a space. The count is then replaced
            // by 12 plus that digit; '5' gives 17, so the user's own trailing space survives.
            if (buffer[0] >= '0' && buffer[0] <= '7') { // the count of suffix blanks: the blanks before them are the user's
                blankLength = BLANK_BYTES.length + buffer[0] - '0';
            }
            // Result length is the total minus the trailing frame minus the prefix, e.g. 32 - 17 -
            // 12 = 3. Empty content encrypts to 24 bytes and comes back as 24 - 12 - 12 = 0.
            byte[] ret = new byte[buffer.length - blankLength - BLANK_BYTES.length];
            System.arraycopy(buffer, BLANK_BYTES.length, ret, 0, buffer.length - blankLength - BLANK_BYTES.length);
            return ret;
        } catch (Exception ex) {
            throw new CirceAlgorithmException("fail to decrypt in Blowfish algorithm: " + ex.toString(), ex);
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

        // encrypt and decrypt do not call this method, so they apply this length rule only if the
        // caller checks first.
        if (key.length < MIN_KEY_LEN || key.length > MAX_KEY_LEN) {
            String errMsg = String.format("the key length(%d) is illegal, must be %d~%d bytes!",
                                          key.length, MIN_KEY_LEN, MAX_KEY_LEN);
            throw new CirceAlgorithmException(errMsg);
        }
    }

    @Override
    public byte[][] generateRandomKeyGroup() {
        // random key length between 15 and 55 bytes
        int len = MIN_KEY_LEN + CirceUtil.RANDOM.nextInt(41) + 10;
        // nextInt(41) adds 0 to 40 to the fixed 15, so the length always lands inside the
        // MIN_KEY_LEN to MAX_KEY_LEN range that checkKeyGroup enforces.
        byte[] bytes = CirceUtil.generateRandomBytes(len);
        return new byte[][]{bytes};
    }

    @Override
    public CirceKeyInfo[] getKeyGroupInfo() {
        CirceKeyInfo[] ret = new CirceKeyInfo[1];
        CirceKeyInfo info = new CirceKeyInfo();
        // Reports one key slot bounded by the same 5 and 56 bytes that checkKeyGroup uses.
        info.setMinLen(MIN_KEY_LEN);
        info.setMaxLen(MAX_KEY_LEN);
        ret[0] = info;
        return ret;
    }
    
}
