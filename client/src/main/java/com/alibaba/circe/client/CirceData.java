/*
 * Mutable bean with no checks of its own; the services read these fields as input and return them
 * filled in as output.
 */
package com.alibaba.circe.client;

/**
 * Input and output of CirceService: the data as bytes or as text, and the key that works on it.
 */
public class CirceData {

  private String keyName;

  /**
   * Null lets the service choose the version. In ClientJobsTest, encrypt with null reports 2, the
   * newest aes version already in effect.
   */
  private Integer version;

  /**
   * Set bytes or text, not both: the service refuses input that has both.
   */
  private byte[] bytes;

  private String text;

  /**
   * When true the result comes as text; when false it comes as bytes.
   */
  private boolean outputWithText;

  /**
   * When true the version travels inside the data, so decrypt works with a null version.
   */
  private boolean dataWithVersion;

  public String getKeyName() {
    return keyName;
  }

  public void setKeyName(String keyName) {
    this.keyName = keyName;
  }

  public Integer getVersion() {
    return version;
  }

  public void setVersion(Integer version) {
    this.version = version;
  }

  public byte[] getBytes() {
    return bytes;
  }

  public void setBytes(byte[] bytes) {
    this.bytes = bytes;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public boolean isOutputWithText() {
    return outputWithText;
  }

  public void setOutputWithText(boolean outputWithText) {
    this.outputWithText = outputWithText;
  }

  public boolean isDataWithVersion() {
    return dataWithVersion;
  }

  public void setDataWithVersion(boolean dataWithVersion) {
    this.dataWithVersion = dataWithVersion;
  }
}
