/*
 * Public static helpers converting between byte arrays and hexadecimal strings by delegating to
 * the internal CirceUtil; the private constructor blocks instantiation.
 */
package com.alibaba.circe.client;

import com.alibaba.circe.internal.CirceUtil;

public class CirceUtils {
  private CirceUtils() {}
  
  /**
   * 字节数组转十六进制字符串
   * @param data
   * @return
   */
  public static String bytes2HexString(byte[] data) {
    return CirceUtil.bytes2HexString(data);
  }
  
  /**
   * 十六进制字符串转字节数组
   * @param hexString
   * @return
   */
  public static byte[] hexString2Bytes(String hexString) {
    return CirceUtil.hexString2Bytes(hexString);
  }
}
