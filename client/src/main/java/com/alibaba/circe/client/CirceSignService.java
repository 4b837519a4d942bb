package com.alibaba.circe.client;

public interface CirceSignService {
  
  /**
   * <p>使用签名密钥对数据加签</p>
   * @param signData
   * @throws CirceServiceException
   */
  void sign(CirceSignData signData) throws CirceServiceException;
  
  /**
   * <p>使用签名密钥来验证签名</p>
   * @param signData
   * @return
   * @throws CirceServiceException
   */
  boolean verify(CirceSignData signData) throws CirceServiceException;
}
