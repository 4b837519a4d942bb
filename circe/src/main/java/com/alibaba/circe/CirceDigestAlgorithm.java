package com.alibaba.circe;

/**
 * define basic interface of circe algorithm, mainly used to Digest
 */
public interface CirceDigestAlgorithm {

    /**
     * digest and return digest bytes.
     * 
     * @param key secret key
     * @param contentBytes content bytes
     * @return digest bytes
     * @throws CirceAlgorithmException
     */
    public byte[] digest(byte[][] key, byte[] contentBytes) throws CirceAlgorithmException;
}
