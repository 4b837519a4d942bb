package com.alibaba.circe;

/**
 * define basic interface of circe algorithm, mainly used to Encrypt and Decrypt
 */
public interface CirceAlgorithm {

    /**
     * Encrypt and return encrypted bytes.
     * 
     * @param key key bytes group!
     * @param plainBytes plain bytes
     * @return secret bytes
     * @throws CirceAlgorithmException
     */
    public byte[] encrypt(byte[][] key, byte[] plainBytes) throws CirceAlgorithmException;

    /**
     * Decrypt and return decrypted bytes.
     * 
     * @param key key bytes group!
     * @param secretBytes secret bytes before Decrypt
     * @return plain bytes after Decrypt
     * @throws CirceAlgorithmException
     */
    public byte[] decrypt(byte[][] key, byte[] secretBytes) throws CirceAlgorithmException;
}
