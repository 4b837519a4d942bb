package com.alibaba.circe.client;

/**
 * <p>使用密钥计算数据摘要</p>
 * 
 */
public interface CirceDigestService {
    
      /**
       * 摘要
       * @param digestData
       * @return
       * @throws CirceServiceException
       */
    CirceDigestData digest(CirceDigestData digestData) throws CirceServiceException;

}
