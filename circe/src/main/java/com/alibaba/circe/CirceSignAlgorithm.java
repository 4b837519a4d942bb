package com.alibaba.circe;

/**
 * define basic interface of circe algorithm, mainly used to Sign and Verify
 */
public interface CirceSignAlgorithm {

    /**
     * sign content bytes.
     * 
     * @param key key group
     * @param contentBytes bytes to sign
     * @return signature bytes
     * @throws CirceAlgorithmException
     */
    public byte[] sign(byte[][] key, byte[] contentBytes) throws CirceAlgorithmException;

    /**
     * verify content bytes.
     * 
     * @param key key group
     * @param contentBytes bytes to verify
     * @param signatureBytes signature bytes
     * @return true if the signature matches the content
     * @throws CirceAlgorithmException
     */
    public boolean verify(byte[][] key, byte[] contentBytes, byte[] signatureBytes)
                                                                                   throws CirceAlgorithmException;
}
