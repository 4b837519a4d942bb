/*
 * Provides random bytes, hex conversion and the framing used for ciphertext:
 * mergeCipherWithVersion prepends a five-byte header carrying a key version, and
 * parseCipherWithVersion strips it when present. Secret data travels as Base64 text, so
 * convertText2Bytes and convertBytes2Text undo each other.
 */
package com.alibaba.circe.internal;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Random;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

public class CirceUtil {
    public final static Random RANDOM = new SecureRandom();

    /**
     * The first two header bytes; parseCipherWithVersion strips only input that starts with them
     * and FORMAT_WITH_VERSION.
     */
    private static byte[] MAGIC_CODE = new byte[] { -63, -50 };
    private static byte FORMAT_WITH_VERSION = 1;

    public static byte[] generateRandomBytes(int len) {
        if (len == 0) {
            return new byte[0];
        }
        byte[] ret = new byte[len];
        RANDOM.nextBytes(ret);
        return ret;
    }

    public static byte[] generateRandomAsciiBytes(int len) {
        if (len == 0) {
            return new byte[0];
        }
        byte[] ret = new byte[len];
        char[] tmp = new char[len];
        for (int i = 0; i < len; i++) {
            // Codes 32 to 126 are the printable ASCII characters, each a single UTF-8 byte, so the
            // result has exactly len bytes.
            tmp[i] = (char) (RANDOM.nextInt(95) + 32);
        }
        try {
            ret = new String(tmp).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            //ignore
        }
        return ret;
    }

    public static String bytes2HexString(byte[] data) {
        return new String(Hex.encodeHex(data));
    }

    /**
     * Odd-length input or non-hex characters make the decoder fail, reported as
     * IllegalArgumentException.
     */
    public static byte[] hexString2Bytes(String hex) {
        try {
            return Hex.decodeHex(hex.toCharArray());
        } catch (DecoderException e) {
            throw new IllegalArgumentException("input(" + hex + ") is not a illegal hex string!", e);
        }
    }

    public final static byte[] mergeCipherWithVersion(byte[] secretBytes, int keyVersion) {
        int len = secretBytes.length;
        // Layout is two magic bytes, one format byte, two version bytes, then the ciphertext.
        byte[] tmp = new byte[len + 5];
        tmp[0] = MAGIC_CODE[0];
        tmp[1] = MAGIC_CODE[1];
        tmp[2] = FORMAT_WITH_VERSION;
        // The version is stored big-endian in two bytes, so only its low 16 bits survive; 258
        // becomes 0x01 then 0x02.
        tmp[3] = (byte) (keyVersion >> 8);
        tmp[4] = (byte) keyVersion;
        System.arraycopy(secretBytes, 0, tmp, 5, len);
        return tmp;
    }

    /**
     * Input that is null, shorter than five bytes or lacking the header is returned as is; the key
     * version is dropped, not returned.
     */
    public final static byte[] parseCipherWithVersion(byte[] secretBytesWithVersion) {
        if (secretBytesWithVersion == null || secretBytesWithVersion.length < 5) {
            return secretBytesWithVersion;
        }
        if (secretBytesWithVersion[0] != MAGIC_CODE[0] || secretBytesWithVersion[1] != MAGIC_CODE[1]
                || secretBytesWithVersion[2] != FORMAT_WITH_VERSION) {
            return secretBytesWithVersion;
        }
        int len = secretBytesWithVersion.length - 5;
        byte[] tmp = new byte[len];
        System.arraycopy(secretBytesWithVersion, 5, tmp, 0, len);
        return tmp;
    }

    public static byte[] convertText2Bytes(String text, boolean isSecretData) throws UnsupportedEncodingException {
        byte[] bytes = text.getBytes("UTF-8");
        if (isSecretData) { // 当处理加密数据时，都使用base64进行一次decode
            bytes = Base64.decodeBase64(bytes);
        }
        return bytes;
    }

    public static String convertBytes2Text(byte[] bytes, boolean isSecretData) throws UnsupportedEncodingException {
        if (isSecretData) {
            bytes = Base64.encodeBase64(bytes); // 当输出加密数据时，都使用base64进行一次编码
        }
        return new String(bytes, "UTF-8");
    }

}
