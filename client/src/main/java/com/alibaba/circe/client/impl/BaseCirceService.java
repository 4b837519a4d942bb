/*
 * Shared base of the client services, holding a connector, namespace and token and turning a key
 * name plus optional version into a checked key element. Subclasses call
 * getKeyElementAndCheckDate, which takes the namespace's key suit from the connector, picks the
 * chain by name, selects the current or a requested version and applies date rules. init must run,
 * after the connector's own init, before any lookup, because until registration the connector
 * holds no suit for the namespace. close removes this class's registration again.
 */
package com.alibaba.circe.client.impl;

import com.alibaba.circe.client.CirceServiceException;
import com.alibaba.circe.internal.transfer.KeyChain;
import com.alibaba.circe.internal.transfer.KeyElement;
import com.alibaba.circe.internal.transfer.KeySuit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaseCirceService {
  
  private static final Log logger = LogFactory.getLog(BaseCirceService.class);
  
  /**
   * Header that decrypt looks for in versioned ciphertext: these two marker bytes, then
   * FORMAT_WITH_VERSION, then a two-byte big-endian key version.
   */
  static byte[] MAGIC_CODE = { (byte) 0xC1, (byte) 0xCE };
  static byte FORMAT_WITH_VERSION = 0x01;
  
  private CirceConnector circeConnector;
  private String namespace;
  private String token;

  public CirceConnector getCirceConnector() {
    return circeConnector;
  }

  public void setCirceConnector(CirceConnector circeConnector) {
    this.circeConnector = circeConnector;
  }

  public String getNamespace() {
    return namespace;
  }

  public void setNamespace(String namespace) {
    this.namespace = namespace;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  
  /**
   * Fails fast on missing settings, then registers under the runtime class name, so two subclasses
   * may share a namespace but one class cannot register it twice.
   */
  public void init() throws CirceServiceException {
    if (circeConnector == null) {
      throw new IllegalStateException("circeConnector is null!");
    }
    
    if (StringUtils.isBlank(namespace)) {
      throw new IllegalStateException("namespace is blank!");
    }
    
    if (StringUtils.isBlank(token)) {
      throw new IllegalStateException("token is blank!");
    }
    
    logger.info("Init CirceServiceImpl of namespace(" + namespace + ").");
    this.circeConnector.registerNamespace(namespace, token, this.getClass().getName());
  }
  
  /**
   * Unregisters by runtime class name; the connector drops the namespace's token and key suit once
   * no registered class remains.
   */
  public void close() throws CirceServiceException {
    circeConnector.unregisterNamespace(namespace, this.getClass().getName());
  }
  
  /**
   * 获取Key链
   * @param keyName
   * @return
   * @throws CirceServiceException
   */
  private KeyChain findKeyChain(String keyName) throws CirceServiceException {
    // A null suit arises when no key box has been fetched or the box holds no suit for this
    // namespace, for example after unregisterNamespace removed it.
    KeySuit keySuit = this.circeConnector.getKeySuit(namespace, token);
    
    if (keySuit == null) {
      logger.error("Namespace(" + namespace
          + ") is not found when circe operation! Application should fastfail when init!");
      throw new CirceServiceException("Key(namespace: " + namespace + ") is not exsited!");
    }
    
    KeyChain keyChain = keySuit.getKeyChain(keyName);
    
    // A null or empty element list counts as an absent chain, so callers get a chain with at least
    // one element.
    if (null == keyChain || keyChain.getKeyElementList() == null
        || keyChain.getKeyElementList().isEmpty()) {
      String errMsg = String.format("Key(namespace: %s, key name: %s) has no key element!",
          namespace, keyName);
      logger.error(errMsg);
      
      throw new CirceServiceException(errMsg);
    }
    
    return keyChain;
  }
  
  /**
   * 获取当前版本Key
   * @param keyChain
   * @param keyName
   * @param timemark
   * @return
   * @throws CirceServiceException
   */
  KeyElement findCurrentKey(KeyChain keyChain, String keyName, long timemark)
      throws CirceServiceException {
    // KeyChain decides which element is current at timemark; a null result becomes an exception so
    // callers never receive null.
    KeyElement keyElement = keyChain.getCurrentVersion(timemark);
    
    if (null == keyElement) {
      String errMsg = String.format(
          "There is NO effetive version of key(namespace: %s, Key Name: %s), "
              + "so CURRENT version is not Exsited!", namespace, keyName);
      
      logger.error(errMsg);
      throw new CirceServiceException(errMsg);
    }
    
    return keyElement;
  }
  
  /**
   * 获取指定版本Key
   * @param keyChain
   * @param keyName
   * @param version
   * @param timemark
   * @return
   * @throws CirceServiceException
   */
  KeyElement findKey(KeyChain keyChain, String keyName, Integer version, long timemark)
      throws CirceServiceException {
    
    KeyElement keyElement = keyChain.getKeyElement(version);
    
    if (null == keyElement) {
      String errMsg = String.format("Key(namespace: %s, Key Name: %s, Version: %s) is not Exsited!",
          namespace, keyName, version);
      logger.error(errMsg);
      throw new CirceServiceException(errMsg);
    }
    
    return keyElement;
  }
  
  /**
   * 获取Key元素，并检查其生效日期（仅加密时）和过期日期
   * @param keyName
   * @param version
   * @param isSecretData
   * @return
   * @throws CirceServiceException
   */
  KeyElement getKeyElementAndCheckDate(String keyName, Integer version, boolean isSecretData)
      throws CirceServiceException {
    // One clock reading serves both version selection and the date checks, so they cannot disagree
    // across a boundary.
    long now = System.currentTimeMillis();
    
    KeyChain keyChain = findKeyChain(keyName);
    
    KeyElement keyEle;
    boolean isCurrentVersion;
    
    //get key element
    if (version == null) {//use current version
      keyEle = findCurrentKey(keyChain, keyName, now);
      
      isCurrentVersion = true;
    } else {
      // The current version is resolved even when a version is requested, so a chain with no
      // current version fails here too; it only decides isCurrentVersion, which changes the expiry
      // handling below.
      KeyElement currentKeyElement = findCurrentKey(keyChain, keyName, now);
      
      keyEle = findKey(keyChain, keyName, version, now);
      
      isCurrentVersion = keyEle.getVersion() == currentKeyElement.getVersion();
    }
    
    String opString = isSecretData ? "decrypt" : "encrypt";
    
    // Effective date is enforced only when isSecretData is false (encrypt and digest). Example:
    // effectiveDate 1000 and now 900 throw on encrypt but not on decrypt.
    if (!isSecretData) {//check the date: 仅加密时检查生效日期
      Long effectiveDate = keyEle.getEffectiveDate();
      if (effectiveDate != null && now < effectiveDate.longValue()) {
        String errMsg = String
            .format(
                "The Key Element(%sversion: %s, keyName: %s, namespace: %s) is before "
                    + "effetive date(%tY-%<tm-%<td %<tT) when encrypt!", isCurrentVersion
                    ? "CURRENT "
                    : "", keyEle.getVersion(), keyName, namespace, effectiveDate.longValue());
        
        logger.error(errMsg);
        throw new CirceServiceException(errMsg);
      }
    }
    
    Long expiryDate = keyEle.getExpiryDate();//检查过期，加密和解密时均检查
    // Expiry is checked in both directions: an expired non-current version throws, while an
    // expired current version is only logged and still returned, so the operation goes on.
    if ((expiryDate != null) && (now > expiryDate.longValue())) {
      if (!isCurrentVersion) {
        String errMsg = String
            .format(
                "The Key Element(version: %s, keyName: %s, namespace: %s) is beyond the "
                    + "expiry date(%tY-%<tm-%<td %<tT) when %s!", keyEle.getVersion(), keyName,
                namespace, expiryDate.longValue(), opString);
        
        logger.error(errMsg);
        throw new CirceServiceException(errMsg);
      }
      String errMsg = String
          .format(
              "The Key Element(CURRENT version: %s, keyName: %s, namespace: %s) is beyond the "
                  + "expiry date(%tY-%<tm-%<td %<tT) when %s! Server data must be wrong. "
                  + "Fault tolerance!", keyEle.getVersion(), keyName, namespace,
              expiryDate.longValue(), opString);
      
      logger.error(errMsg);
    }
    
    return keyEle;
  }
}
