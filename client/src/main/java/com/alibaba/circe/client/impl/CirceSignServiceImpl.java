/*
 * Signs content and checks signatures with a named, versioned key fetched through the base
 * service, for callers that pass one CirceSignData object in and read results back from it. sign
 * checks that exactly one content form is set, resolves the key element, and runs its
 * CirceSignAlgorithm. It can prefix the signature with a version header and can also write a text
 * form. verify first normalises the signature with preprocessVerifyData, which strips that header
 * and takes the version from it, then looks up the key the same way. Both methods write into the
 * caller's CirceSignData, so the object's fields change after the call.
 */
package com.alibaba.circe.client.impl;

import com.alibaba.circe.CirceAlgorithmException;
import com.alibaba.circe.CirceSignAlgorithm;
import com.alibaba.circe.client.CirceServiceException;
import com.alibaba.circe.client.CirceSignData;
import com.alibaba.circe.client.CirceSignService;
import com.alibaba.circe.internal.CirceAlgorithmManager;
import com.alibaba.circe.internal.CirceUtil;
import com.alibaba.circe.internal.transfer.KeyElement;

/**
 * Circe sign service implementation.
 */
public class CirceSignServiceImpl extends BaseCirceService implements CirceSignService {

  public void sign(CirceSignData signData) throws CirceServiceException {

    // Rejects a null argument, and rejects content given as both bytes and text or as neither, so
    // exactly one content form reaches the signing branch below.
    this.checkContent(signData);
    String keyName = signData.getKeyName();
    Integer version = signData.getVersion();
    // The third argument is false here and true in verify; it is passed straight to the inherited
    // lookup.
    KeyElement keyElement = this.getKeyElementAndCheckDate(keyName, version, false);
    int keyVersion = keyElement.getVersion();
    // The version header holds the version in two bytes (bytes 3 and 4, as read in
    // preprocessVerifyData), so the largest storable value is 0xFFFF = 65535; a larger version is
    // refused before any signing.
    if (keyVersion > 0xFFFF) {
      throw new CirceServiceException("key version(" + keyVersion + ") of key name(" + keyName
          + ") is too big to store in 2 bytes!");
    }
    // Writes the resolved version back so the caller can see which key version actually signed the
    // data.
    signData.setVersion(keyVersion);
    try {
      CirceSignAlgorithm algorithm = this.getAlgorithm(keyElement.getAlgorithm());
      byte[] signature = null;
      if (signData.getContentBytes() != null) {
        signature = algorithm.sign(keyElement.getKeyGroup(), signData.getContentBytes());
      } else {
        signature =
            algorithm.sign(keyElement.getKeyGroup(), CirceUtil
                .convertText2Bytes(signData.getContentText(), false));
      }
      // Prepends the magic, format and version header that preprocessVerifyData later checks and
      // strips; verify must be called with the same isDataWithVersion setting or the header check
      // fails.
      if (signData.isDataWithVersion()) {
        signature = CirceUtil.mergeCipherWithVersion(signature, keyVersion);
      }
      signData.setSignatureBytes(signature);
      // The text form is built from the stored bytes, so it includes the version header when one
      // was added.
      if (signData.isOutputWithText()) {
        signData.setSignatureText(CirceUtil.convertBytes2Text(signData.getSignatureBytes(), true));
      }

    } catch (Exception e) {
      // Wraps every failure inside the try, including an unusable algorithm name from
      // getAlgorithm, into a CirceServiceException.
      throw new CirceServiceException("Exception when signature: " + e.toString(), e);
    }

  }

  public boolean verify(CirceSignData signData) throws CirceServiceException {

    // Must run before the key lookup, because for versioned data it fills in the version from the
    // signature header.
    this.preprocessVerifyData(signData);
    String keyName = signData.getKeyName();
    Integer version = signData.getVersion();
    KeyElement keyElement = this.getKeyElementAndCheckDate(keyName, version, true);
    // Stores the version of the key actually used, replacing a null version the caller may have
    // left.
    signData.setVersion(keyElement.getVersion());
    try {
      CirceSignAlgorithm algorithm = this.getAlgorithm(keyElement.getAlgorithm());
      boolean result = false;
      if (signData.getContentBytes() != null) {
        result =
            algorithm.verify(keyElement.getKeyGroup(), signData.getContentBytes(), signData
                .getSignatureBytes());
      } else if (signData.getContentText() != null) {
        result =
            algorithm.verify(keyElement.getKeyGroup(),
                CirceUtil.convertText2Bytes(signData.getContentText(), false), signData
                    .getSignatureBytes());
      }

      return result;
    } catch (Exception e) {
      throw new CirceServiceException("Exception when verify: " + e.toString(), e);
    }
  }

  /**
   * Puts the signature into its raw bytes form. For versioned data it checks a 5-byte header (2
   * magic bytes, 1 format byte, 2 version bytes) and reconciles the header version with any
   * version the caller set. Example: header bytes 3 and 4 of 0x01 and 0x02 give version 258; a
   * caller version of 258 or null passes, 257 throws.
   */
  private void preprocessVerifyData(CirceSignData signData) throws CirceServiceException {
    byte[] signature = this.checkInputAndGetSignatureBytes(signData, true);
    Integer version = signData.getVersion();

    boolean isDataWithVersion = signData.isDataWithVersion();

    if (isDataWithVersion) {
      // 先比较魔术码
      if (signature.length < 5 || signature[0] != MAGIC_CODE[0] || signature[1] != MAGIC_CODE[1]) {
        throw new CirceServiceException("the input data is illegal!(Magic code is wrong!)");
      }
      if (signature[2] != FORMAT_WITH_VERSION) {
        throw new CirceServiceException("the input data is illegal!(Format code is wrong!)");
      }
      // 密文数据中的版本
      int versionInBytes = ((signature[3] << 8) | (signature[4] & 0xFF)) & 0xFFFF;
      // 入参中有版本，需要比较是否与密文中的一致
      if (version == null) {
        version = versionInBytes;
      } else {
        if (version != versionInBytes) {
          throw new CirceServiceException("the input data is illegal! the version("
              + versionInBytes + ") in bytes != version(" + version + ") in data");
        }
      }
      // 偏移掉头部
      signature = CirceUtil.parseCipherWithVersion(signature);

    }
    // Stores the stripped bytes and clears the text, so later steps read the signature only from
    // the bytes field.
    signData.setSignatureBytes(signature);
    signData.setSignatureText(null);
    signData.setVersion(version);
  }

  /**
   * Signature bytes take priority, and text is decoded only when the bytes are absent;
   * checkSignature has already ensured exactly one of the two is set.
   */
  private byte[] checkInputAndGetSignatureBytes(CirceSignData signData, boolean isSecretData)
      throws CirceServiceException {
    this.checkContent(signData);
    this.checkSignature(signData);
    try {
      byte[] signatureBytes = signData.getSignatureBytes();
      if (null == signatureBytes) {
        signatureBytes = CirceUtil.convertText2Bytes(signData.getSignatureText(), isSecretData);
      }
      return signatureBytes;
    } catch (Exception e) {
      throw new CirceServiceException("Fail get text from bytes of input data: " + e.toString(), e);
    }
  }

  private void checkContent(CirceSignData signData) throws CirceServiceException {
    if (null == signData) {
      // A null argument raises NullPointerException rather than CirceServiceException.
      throw new NullPointerException("argument CirceSignData is null!");
    }

    if (signData.getContentBytes() == null && signData.getContentText() == null) {
      throw new CirceServiceException(
          "the input circe sign data has no data!both member Content bytes and Content text of circe data is null!");
    } else if (signData.getContentBytes() != null && signData.getContentText() != null) {
      throw new CirceServiceException(
          "Both member Content bytes and Content text of input circe sign data is set, only one need to be set!");
    }

  }

  private void checkSignature(CirceSignData signData) throws CirceServiceException {
    if (null == signData) {
      throw new NullPointerException("argument CirceSignData is null!");
    }

    if (signData.getSignatureBytes() == null && signData.getSignatureText() == null) {
      throw new CirceServiceException(
          "the input circe sign data has no data! Both member signature bytes and memeber signature text of circe data is null!");
    } else if (signData.getSignatureBytes() != null && signData.getSignatureText() != null) {
      throw new CirceServiceException(
          "Both member signature bytes and signature text of input circe sign data is set, only one need to be set!");
    }

  }

  /**
   * Accepts only objects that implement CirceSignAlgorithm; a null lookup result also fails the
   * instanceof test and raises the exception.
   */
  private CirceSignAlgorithm getAlgorithm(String algoName) throws CirceServiceException,
      CirceAlgorithmException {

    Object algorithm = CirceAlgorithmManager.getAlgorithmFromName(algoName);
    if (algorithm instanceof CirceSignAlgorithm) {
      return (CirceSignAlgorithm) algorithm;
    } else {
      throw new CirceServiceException(
          "Exception of error algorithm: unacceptalbe algorithm");
    }
  }


}
