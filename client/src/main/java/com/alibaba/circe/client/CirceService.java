package com.alibaba.circe.client;

/**
 * <p>Key加密解密</p>
 *
 */
public interface CirceService {
  
  /**
   * 加密
   * 
   * @param plainData
   * @return
   * @throws CirceServiceException
   */
  CirceData encrypt(CirceData plainData) throws CirceServiceException;
  
  /**
   * 解密
   * @param secretData
   * @return
   * @throws CirceServiceException
   */
  CirceData decrypt(CirceData secretData) throws CirceServiceException;
}
