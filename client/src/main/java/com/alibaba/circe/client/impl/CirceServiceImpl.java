/*
 * Encrypts and decrypts data with named, versioned keys supplied through BaseCirceService. encrypt
 * takes bytes or text, picks the current or requested key version, runs that element's algorithm,
 * and can prefix the ciphertext with a version header and render it as text. decrypt first
 * normalises its input in preprocessSecretData, which may read the version from that header and
 * strip it, then looks the key up without the effective-date check and decrypts. Both copy the key
 * name, version used and output flags into a fresh CirceData.
 */
package com.alibaba.circe.client.impl;

import com.alibaba.circe.CirceAlgorithm;
import com.alibaba.circe.CirceAlgorithmException;
import com.alibaba.circe.client.CirceData;
import com.alibaba.circe.client.CirceService;
import com.alibaba.circe.client.CirceServiceException;
import com.alibaba.circe.internal.CirceAlgorithmManager;
import com.alibaba.circe.internal.CirceUtil;
import com.alibaba.circe.internal.transfer.KeyElement;

/**
 * <p>Key加密解密</p>
 *
 */
public class CirceServiceImpl extends BaseCirceService implements CirceService {

  public CirceData decrypt(CirceData secretData) throws CirceServiceException {//cirece解密
    preprocessSecretData(secretData);
    
    String keyName = secretData.getKeyName();
    // true skips the effective-date check; with no version from the caller or a header, the
    // current version is used.
    KeyElement keyElement = getKeyElementAndCheckDate(secretData.getKeyName(),
        secretData.getVersion(), true);//解密时不检查生效日期
    
    try {
      CirceAlgorithm circeAlgorithm = getCirceAlgorithm(keyElement.getAlgorithm());//解密算法
      
      CirceData ret = new CirceData();
      ret.setKeyName(keyName);
      ret.setVersion(keyElement.getVersion());
      ret.setOutputWithText(secretData.isOutputWithText());
      ret.setDataWithVersion(secretData.isDataWithVersion());
      //明文
      byte[] plainBytes = circeAlgorithm.decrypt(keyElement.getKeyGroup(), secretData.getBytes());
      ret.setBytes(plainBytes);
      
      if (secretData.isOutputWithText()) {
        // Plaintext is rendered with flag false, the value used when reading plain text in
        // encrypt; ciphertext is rendered and read with true.
        ret.setText(CirceUtil.convertBytes2Text(plainBytes, false));
      }
      return ret;
    } catch (Exception e) {
      throw new CirceServiceException("Exception when decrypt: " + e.toString(), e);
    }
  }
  
  /**
   * 加密
   */
  public CirceData encrypt(CirceData plainData) throws CirceServiceException {//加密
    if (null == plainData) {
      throw new NullPointerException("argument plainData is null!");
    }
    
    byte[] plainBytes = checkInputAndGetBytes(plainData, false);
    String keyName = plainData.getKeyName();//获取KeyName
    Integer version = plainData.getVersion();//密钥版本
    
    KeyElement keyElement = getKeyElementAndCheckDate(keyName, version, false);
    
    int keyVersion = keyElement.getVersion();
    // The version must fit the header's two bytes: 65535 passes and 65536 is rejected, even when
    // no header is added.
    if (keyVersion > 0xFFFF) {//版本号必须<=2个字节
      throw new CirceServiceException("key version(" + keyVersion + ") of key name("
          + keyName + ") is too big to store in 2 bytes!");
    }
    
    try {
      CirceAlgorithm circeAlgorithm = getCirceAlgorithm(keyElement.getAlgorithm());
      
      CirceData ret = new CirceData();
      ret.setKeyName(keyName);
      ret.setVersion(keyVersion);
      ret.setOutputWithText(plainData.isOutputWithText());
      ret.setDataWithVersion(plainData.isDataWithVersion());
      //加密
      byte[] secretBytes = circeAlgorithm.encrypt(keyElement.getKeyGroup(), plainBytes);
      
      // Only with this flag is the version stored in the ciphertext; without it, decrypting with a
      // non-current key needs the version supplied again.
      if (plainData.isDataWithVersion()) {
        ret.setBytes(CirceUtil.mergeCipherWithVersion(secretBytes, keyVersion));//在密文中加上版本信息
      } else {
        ret.setBytes(secretBytes);
      }
      
      if (plainData.isOutputWithText()) {//是否输出文本格式
        ret.setText(CirceUtil.convertBytes2Text(ret.getBytes(), true));
      }
      return ret;
    } catch (Exception e) {
      throw new CirceServiceException("Exception when encrypt: " + e.toString(), e);
    }
  }
  
  /**
   * Mutates the caller's object: bytes become the bare ciphertext, text is cleared and version
   * filled in, and decrypt then reads everything from it.
   */
  private void preprocessSecretData(CirceData secretData) throws CirceServiceException {
    if (null == secretData) {
      throw new NullPointerException("argument secretData is null!");
    }
    
    byte[] secretBytes = checkInputAndGetBytes(secretData, true);
    Integer version = secretData.getVersion();
    
    boolean isDataWithVersion = secretData.isDataWithVersion();
    // The header is used only when dataWithVersion is set and the first three bytes match;
    // otherwise, including inputs under 5 bytes, the bytes pass through unchanged.
    if (isDataWithVersion && (secretBytes.length >= 5) && (secretBytes[0] == MAGIC_CODE[0])
        && (secretBytes[1] == MAGIC_CODE[1]) && (secretBytes[2] == FORMAT_WITH_VERSION)) {
      // Big-endian version from bytes 3 and 4: 0x01, 0x02 gives 258.
      int bytesVersion = ((secretBytes[3] & 0xFF) << 8 | (secretBytes[4] & 0xFF)) & 0xFFFF;
      // A caller's version must equal the header's or the data is rejected; with none given, the
      // header's is adopted.
      if (version == null) {
        version = Integer.valueOf(bytesVersion);
      } else if (version.intValue() != bytesVersion) {
        throw new CirceServiceException("the input data is illegal! the version("
            + bytesVersion + ") in bytes != version(" + version + ") in data");
      }
      
      secretBytes = CirceUtil.parseCipherWithVersion(secretBytes);
    }
    
    secretData.setBytes(secretBytes);
    secretData.setText(null);
    secretData.setVersion(version);
  }
  
  private CirceAlgorithm getCirceAlgorithm(String algorithmName)
      throws CirceServiceException, CirceAlgorithmException {
    
    Object algorithm = CirceAlgorithmManager.getAlgorithmFromName(algorithmName);
    
    if (!(algorithm instanceof CirceAlgorithm)) {
      throw new CirceServiceException("Exception of error algorithm: unacceptalbe algorithm");
    }
    return (CirceAlgorithm) algorithm;
  }
  
  private static byte[] checkInputAndGetBytes(CirceData circeData, boolean isSecretData)
      throws CirceServiceException {//获取输入数据的字节

    if ((circeData.getBytes() == null) && (circeData.getText() == null)) {
      throw new CirceServiceException("the input circe data has no data! "
          + "Both member bytes and memeber text of circe data is null!");
    }
    
    if ((circeData.getBytes() != null) && (circeData.getText() != null)) {
      throw new CirceServiceException(
              "Both member bytes and memeber text of input circe data is set, "+ "only one need to be set!");
    }
    
    try {
      byte[] secretBytes = circeData.getBytes();
      if (null == secretBytes) {
        // isSecretData selects how text becomes bytes: true for ciphertext in decrypt, false for
        // plaintext in encrypt.
        secretBytes = CirceUtil.convertText2Bytes(circeData.getText(), isSecretData);
      }
      return secretBytes;
    } catch (Exception e) {
      throw new CirceServiceException("Fail get text from bytes of input data: "
          + e.toString(), e);
    }
  }
}
