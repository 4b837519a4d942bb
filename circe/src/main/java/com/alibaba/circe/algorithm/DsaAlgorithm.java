/*
 * Signs and verifies content with DSA using a two-key group: first an X.509-encoded public key,
 * then a PKCS#8-encoded private key. sign decodes only the private key and verify only the public
 * one, each through KeyFactory. Any decode or signature failure comes back as
 * CirceAlgorithmException. generateRandomKeyGroup builds a fresh pair and returns its encodings in
 * the same public-then-private order that checkKeyGroup, sign and verify expect.
 */
package com.alibaba.circe.algorithm;

import com.alibaba.circe.CirceAlgorithmAdmin;
import com.alibaba.circe.CirceAlgorithmException;
import com.alibaba.circe.CirceKeyInfo;
import com.alibaba.circe.CirceSignAlgorithm;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class DsaAlgorithm implements CirceSignAlgorithm, CirceAlgorithmAdmin {

    private static String ALGORITHM = "DSA";
    /**
     * Key size in bits given to the pair generator. It affects only newly generated groups, not
     * keys decoded for sign or verify.
     */
    private static int KEYSIZE = 1024;

    @Override
    public byte[] sign(byte[][] key, byte[] contentBytes) throws CirceAlgorithmException {
        // check arguments
        if (null == key) {
            throw new NullPointerException("argument key is null!");
        }
        if (null == contentBytes) {
            throw new NullPointerException("argument contentBytes is null!");
        }
        // Both slots are required even though sign reads only key[1].
        if (key.length != 2) {
            throw new CirceAlgorithmException("the key count must 2 in group!");
        }
        try {
            Signature signature = Signature.getInstance(ALGORITHM);
            // key[1] must be the private key. If the group order is swapped, the PKCS#8 decode
            // fails and the error is wrapped below.
            signature.initSign(decodePrivateKey(key[1]));
            signature.update(contentBytes);
            return signature.sign();
        } catch (Exception ex) {
            throw new CirceAlgorithmException("fail to signature in DSA algorithm: " + ex.toString(),
                                              ex);
        }
    }

    @Override
    public boolean verify(byte[][] key, byte[] contentBytes, byte[] signatureBytes)
                                                                                   throws CirceAlgorithmException {
        // check arguments
        if (null == key) {
            throw new NullPointerException("argument key is null!");
        }
        if (null == contentBytes) {
            throw new NullPointerException("argument contentBytes is null!");
        }
        if (null == signatureBytes) {
            throw new NullPointerException("argument signatureBytes is null!");
        }
        if (key.length != 2) {
            throw new CirceAlgorithmException("the key count must 2 in group!");
        }
        try {
            Signature signature = Signature.getInstance(ALGORITHM);
            signature.initVerify(decodePublicKey(key[0]));
            signature.update(contentBytes);
            // A signature that does not match returns false. A malformed signature encoding makes
            // verify throw SignatureException instead, which becomes CirceAlgorithmException.
            return signature.verify(signatureBytes);
        } catch (Exception ex) {
            throw new CirceAlgorithmException("fail to verify in DSA algorithm: " + ex.toString(), ex);
        }
    }

    @Override
    public void checkKeyGroup(byte[][] keyGroup) throws CirceAlgorithmException {
        // check the key group holds a public key and a private key
        if (null == keyGroup) {
            throw new NullPointerException("argument key is null!");
        }
        if (keyGroup.length != 2) {
            throw new CirceAlgorithmException("the key count must be 2 in group!");
        }
        // Only nulls are rejected here. The bytes are not decoded, so a bad encoding surfaces only
        // when sign or verify runs.
        byte[] publicKey = keyGroup[0];
        if (null == publicKey) {
            throw new CirceAlgorithmException("the first key(public key) in group is null!");
        }
        byte[] privateKey = keyGroup[1];
        if (null == privateKey) {
            throw new CirceAlgorithmException("the second key(private key) in group is null!");
        }
    }

    @Override
    public byte[][] generateRandomKeyGroup() throws CirceAlgorithmException {
        try {
            KeyPair keys = genKeyPair();
            // getEncoded yields PKCS#8 for the private key and X.509 for the public key, which are
            // the formats decodePrivateKey and decodePublicKey parse.
            byte[] privateKey = keys.getPrivate().getEncoded();
            byte[] publicKey = keys.getPublic().getEncoded();
            return new byte[][] { publicKey, privateKey };
        } catch (Exception ex) {
            throw new CirceAlgorithmException("Exception when generateRandomKeyGroup: "
                                                      + ex.toString(),
                                              ex);
        }
    }

    @Override
    public CirceKeyInfo[] getKeyGroupInfo() {
        // Two slots, public then private, with no length limits set on either.
        CirceKeyInfo[] ret = new CirceKeyInfo[2];
        CirceKeyInfo info = new CirceKeyInfo();
        ret[0] = info;
        CirceKeyInfo info2 = new CirceKeyInfo();
        ret[1] = info2;
        return ret;
    }

    /**
     * generate a new DSA key pair (public key and private key)
     * 
     * @return the generated key pair
     * @throws NoSuchAlgorithmException
     */
    private KeyPair genKeyPair() throws NoSuchAlgorithmException {
        // Each call seeds the generator with a new SecureRandom, so each group is an independent
        // pair.
        SecureRandom secrand = new SecureRandom();
        KeyPairGenerator keygen = KeyPairGenerator.getInstance(ALGORITHM);
        keygen.initialize(KEYSIZE, secrand);
        return keygen.generateKeyPair();
    }

    private static PrivateKey decodePrivateKey(byte[] key) throws InvalidKeySpecException,
                                                          NoSuchAlgorithmException {
        // Parses the PKCS#8 bytes that generateRandomKeyGroup stores in slot 1.
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(key);
        return KeyFactory.getInstance(ALGORITHM).generatePrivate(keySpec);
    }

    private static PublicKey decodePublicKey(byte[] key) throws InvalidKeySpecException,
                                                        NoSuchAlgorithmException {
        // Parses the X.509 bytes that generateRandomKeyGroup stores in slot 0.
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(key);
        return KeyFactory.getInstance(ALGORITHM).generatePublic(keySpec);
    }
}
