package com.alibaba.circe;

/**
 * define admin interface of circe algorithm, mainly used to manage the keys
 */
public interface CirceAlgorithmAdmin {

    public CirceKeyInfo[] getKeyGroupInfo();

    /**
     * generate a random key group, every byte array may be of different length!
     * 
     * @return the generated key group
     * @throws CirceAlgorithmException
     */
    public byte[][] generateRandomKeyGroup() throws CirceAlgorithmException;

    /**
     * check the key group format is OK
     * 
     * @param keyGroup key group to check
     * @throws CirceAlgorithmException
     */
    public void checkKeyGroup(byte[][] keyGroup) throws CirceAlgorithmException;
}
