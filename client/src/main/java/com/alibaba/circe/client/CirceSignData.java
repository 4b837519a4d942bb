/*
 * Mutable bean with no checks of its own. Sign writes the signature into the object it is given,
 * since callers read it back from that same object.
 */
package com.alibaba.circe.client;

/**
 * Input and output of CirceSignService: the content, its signature, and the key that signs it.
 */
public class CirceSignData {

  private String keyName;

  /**
   * Null lets the service choose the version, as in ClientJobsTest, where neither sign nor verify
   * sets one.
   */
  private Integer version;

  /**
   * The content is given as bytes or as text, the same way CirceData takes its data.
   */
  private byte[] contentBytes;

  private String contentText;

  /**
   * Filled in by sign and read by verify. CirceExample passes the signature as text,
   * ClientJobsTest passes it as bytes.
   */
  private byte[] signatureBytes;

  private String signatureText;

  /**
   * When true, sign gives the signature as text, which CirceExample prints and then hands to
   * verify.
   */
  private boolean outputWithText;

  /**
   * When true the version is kept with the signature, so verify can find it without an explicit
   * version; ClientJobsTest sets it on both sign and verify.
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

  public byte[] getContentBytes() {
    return contentBytes;
  }

  public void setContentBytes(byte[] contentBytes) {
    this.contentBytes = contentBytes;
  }

  public String getContentText() {
    return contentText;
  }

  public void setContentText(String contentText) {
    this.contentText = contentText;
  }

  public byte[] getSignatureBytes() {
    return signatureBytes;
  }

  public void setSignatureBytes(byte[] signatureBytes) {
    this.signatureBytes = signatureBytes;
  }

  public String getSignatureText() {
    return signatureText;
  }

  public void setSignatureText(String signatureText) {
    this.signatureText = signatureText;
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
