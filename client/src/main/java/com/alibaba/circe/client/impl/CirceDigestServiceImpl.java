/*
 * Computes a keyed digest of either bytes or text with the key named in the request. Input must
 * hold exactly one of bytes and text, the key element is chosen and date-checked by
 * BaseCirceService under the encryption rules, and the digest algorithm named by that element does
 * the work. The result carries the key name, the version actually used and the digest bytes, plus
 * text when requested.
 */
package com.alibaba.circe.client.impl;

import com.alibaba.circe.CirceAlgorithmException;
import com.alibaba.circe.CirceDigestAlgorithm;
import com.alibaba.circe.client.CirceDigestData;
import com.alibaba.circe.client.CirceDigestService;
import com.alibaba.circe.client.CirceServiceException;
import com.alibaba.circe.internal.CirceAlgorithmManager;
import com.alibaba.circe.internal.CirceUtil;
import com.alibaba.circe.internal.transfer.KeyElement;

public class CirceDigestServiceImpl extends BaseCirceService implements CirceDigestService {

  public CirceDigestData digest(CirceDigestData digestData) throws CirceServiceException {
    
    if (null == digestData) {
      throw new NullPointerException("argument CirceDigestData is null!");
    }
    
    if (digestData.getBytes() == null && digestData.getText() == null) {
      throw new CirceServiceException(
          "the input circe data has no data!"
              + "Both member bytes and memeber text of circe digest data is null!");
    }
    
    if ((digestData.getBytes() != null) && (digestData.getText() != null)) {
      throw new CirceServiceException(
          "Both member bytes and text of circe digest data is set, "
              + "only one need to be set!");
    }
    
    String keyName = digestData.getKeyName();
    Integer version = digestData.getVersion();
    
    // false applies the encryption rules: the effective date is enforced, and a null version means
    // the current one.
    KeyElement keyElement = getKeyElementAndCheckDate(keyName, version, false);
    
    int keyVersion = keyElement.getVersion();
    // Same two-byte limit as encryption: 65535 passes and 65536 is rejected, although the digest
    // output embeds no version.
    if (keyVersion > 0xFFFF) {
      throw new CirceServiceException("key version(" + keyVersion + ") of key name("
          + keyName + ") is too big to store in 2 bytes!");
    }
    
    try {
      CirceDigestAlgorithm circeAlgorithm = getAlgorithm(keyElement.getAlgorithm()); //算法
      
      CirceDigestData ret = new CirceDigestData();
      ret.setKeyName(keyName);
      ret.setVersion(keyVersion);
      ret.setOutputWithText(digestData.isOutputWithText());
      
      byte[] digestBytes = null;
      if (digestData.getBytes() != null) {
        digestBytes = circeAlgorithm.digest(keyElement.getKeyGroup(), digestData.getBytes());
      } else {
        digestBytes = circeAlgorithm.digest(keyElement.getKeyGroup(),
            CirceUtil.convertText2Bytes(digestData.getText(), false));
      }
      
      ret.setBytes(digestBytes);
      
      if (digestData.isOutputWithText()) {
        ret.setText(CirceUtil.convertBytes2Text(ret.getBytes(), true));
      }
      return ret;
    } catch (Exception e) {
      // Any failure inside, including an unacceptable algorithm from getAlgorithm, is wrapped in a
      // new CirceServiceException whose message carries the cause's text.
      throw new CirceServiceException("Exception when digest: " + e.toString(), e);
    }
  }
  
  private CirceDigestAlgorithm getAlgorithm(String algorithmName)
      throws CirceServiceException, CirceAlgorithmException {
    
    Object algorithm = CirceAlgorithmManager.getAlgorithmFromName(algorithmName);
    
    // A null or non-digest algorithm for the name is refused.
    if (!(algorithm instanceof CirceDigestAlgorithm)) {
      throw new CirceServiceException("Exception of error algorithm: unacceptalbe algorithm");
    }
    return (CirceDigestAlgorithm) algorithm;
  }
}
