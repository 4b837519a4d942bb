/*
 * Fetches key boxes from a key server over HTTP and reports key changes back to it. The caller
 * sets connectionTimeout, soTimeout and accessUrl, then calls init, which copies the timeouts into
 * the shared client and works out the host name and address sent with each request. needFetch asks
 * the server for a modification time and compares it with the caller's time; fetch downloads the
 * KeyBox. fetch then posts monitor data that compares the box it last stored with the new one
 * before keeping the new one. Every request goes through requestResult, which retries and decodes
 * the XML reply into a map with XStream.
 */
package com.alibaba.circe.client.impl;

import com.alibaba.circe.client.CirceServiceException;
import com.alibaba.circe.internal.transfer.KeyBox;
import com.alibaba.circe.internal.transfer.KeyChain;
import com.alibaba.circe.internal.transfer.KeyElement;
import com.alibaba.circe.internal.transfer.KeySuit;
import com.thoughtworks.xstream.XStream;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Used to fetch keybox from server.
 */
class KeyBoxFetcher {

  private static final Log logger = LogFactory.getLog(KeyBoxFetcher.class);

  private static final XStream X_STREAM = new XStream();
  static {
    // Permits XStream to build objects of classes in the transfer package when decoding server
    // replies.
    X_STREAM.allowTypesByWildcard(new String[] { "com.alibaba.circe.internal.transfer.*" });
  }

  private static final String KEY_STATUS = "status";

  private static final String VALUE_OK = "ok";

  private static final String VALUE_ERR = "error";

  private static final String KEY_ERR_MSG = "errmsg";

  private static final String KEY_MODIFIED = "modified";

  private static final String KEY_KEY_BOX = "key_box";

  private static final String PARAM_NAMESPACE_LIST = "namespace_list";

  private static final String PARAM_MONITOR_DATA = "monitor_data";

  private static final String PARAM_MONITOR_TIME = "monitor_time";

  private static final String PARAM_MONITOR_IP = "monitor_ip";

  private static final String PARAM_MONITOR_HOST = "monitor_host";

  private static final String PARAM_ACTION = "action";

  private static final String VALUE_GET_MODIFIED = "get_modified";

  private static final String VALUE_GET_KEY_BOX = "get_key_box";

  private static final String VALUE_POST_MONITOR_DATA = "post_monitor_data";
  

  /**
   * connectionTimeout and soTimeout are read only in init, so changing them afterwards has no
   * effect; accessUrl is read on every request.
   */
  public int connectionTimeout;

  public int soTimeout;

  public String accessUrl;

  /**
   * The multithreaded connection manager lets the single HttpClient be shared by concurrent
   * callers.
   */
  private final MultiThreadedHttpConnectionManager connectionManager =
      new MultiThreadedHttpConnectionManager();

  private final HttpClient httpClient = new HttpClient(connectionManager);
  
  private String hostAddress;
  
  private String hostName;
  
  /**
   * The box stored by the last successful fetch; it is null before the first one and is passed to
   * postMonitorData as the old box.
   */
  private KeyBox keyBox;


  public void init() {
    this.httpClient.setConnectionTimeout(connectionTimeout);
    this.httpClient.setTimeout(this.soTimeout);
    try {
      InetAddress localhost = InetAddress.getLocalHost();
      hostName = localhost.getHostName();
    } catch (UnknownHostException e) {
      if(logger.isWarnEnabled()){
        logger.warn("Fail to get host name:"+ e.getMessage());
      }
    }
    // Falls back to "unknown" so the monitor parameters are never null, even when the lookup above
    // fails.
    if(hostName==null){
      hostName="unknown";
    }
    try{
      hostAddress = MonitorDataUtil.getIp();
    }catch(Exception ex){
      if(logger.isWarnEnabled()){
        logger.warn("Error while getting host address:"+ ex.getMessage());
      }
    }
    if(hostAddress==null){
      hostAddress="unknown";
    }
    if(logger.isInfoEnabled()){
      logger.info("hostName:"+hostName+",hostAddress:"+hostAddress);
    }
    
  }

  /**
   * Joins entries in the map's iteration order as namespace or namespace:token, leaving out empty
   * or null tokens. Example: {a→t1, b→""} gives "a:t1,b", and an empty map gives "".
   */
  static String genNamespaceTokenList(Map<String, String> namespace2tokenMap) {
    StringBuilder sb = new StringBuilder(512);
    Iterator<Map.Entry<String, String>> iterator = namespace2tokenMap.entrySet().iterator();
    boolean isFirst = true;
    while (iterator.hasNext()) {
      if (isFirst) {
        isFirst = false;
      } else {
        sb.append(",");
      }
      Map.Entry<String, String> entry = iterator.next();
      String namespace = entry.getKey();
      String token = entry.getValue();
      sb.append(namespace);
      if (StringUtils.isNotEmpty(token)) {
        sb.append(":").append(token);
      }
    }
    return sb.toString();
  }

  /**
   * Makes up to three attempts and returns the first reply whose status is "ok", ignoring case. A
   * non-200 HTTP status, a server error reply or an exception each cause another attempt. After
   * the last failure it throws with the last error message.
   */
  @SuppressWarnings("unchecked")
  private Map<String, Object> requestResult(NameValuePair[] params, boolean isPost)
      throws CirceServiceException {
    String errMsg = null;
    Exception cause = null;
    for (int i = 0; i < 3; i++) {
      // Waits before each retry, 100 ms before the second attempt and 200 ms before the third. If
      // interrupted, it restores the interrupt flag and stops retrying.
      if (i != 0) {
        try {
          Thread.sleep(i * 100);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          break;
        }
      }
      HttpMethodBase method = null;
      if (isPost) {
        method = new PostMethod(accessUrl);
      } else {
        method = new GetMethod(accessUrl);
      }
      // Parameters go in the query string for both GET and POST.
      method.setQueryString(params);
      try {
        int statusCode = this.httpClient.executeMethod(method);

        if (statusCode != HttpStatus.SC_OK) {
          errMsg =
              "Fail to request from server: status code(" + statusCode + "), status line("
                  + method.getStatusLine() + ")";
          logger.warn(errMsg);
        } else {
          String xml =
              IOUtils.toString(method.getResponseBodyAsStream(), method.getResponseCharSet());
          Map<String, Object> result = (Map<String, Object>) X_STREAM.fromXML(xml);
          // A missing status entry compares as not ok, so it is treated as a server error and
          // retried.
          if (VALUE_OK.equalsIgnoreCase((String) result.get(KEY_STATUS))) {
            return result;
          }
          errMsg = "Fail to request due to server error: " + result.get(KEY_ERR_MSG);
          logger.warn(errMsg);
        }
      } catch (Exception e) {
        errMsg = "Fail to request from server: " + e.toString();
        cause = e;
        logger.warn(errMsg);
      } finally {
        // Returns the connection to the manager on every path, including the early return of a
        // successful reply.
        method.releaseConnection();
      }
    }
    throw new CirceServiceException(errMsg, cause);
  }

  public boolean needFetch(Map<String, String> namespace2tokenMap, long modified)
      throws CirceServiceException {
    NameValuePair[] params =
        new NameValuePair[] { new NameValuePair(PARAM_ACTION, VALUE_GET_MODIFIED),
            new NameValuePair(PARAM_NAMESPACE_LIST, genNamespaceTokenList(namespace2tokenMap)),
            new NameValuePair(PARAM_MONITOR_IP , hostAddress),
            new NameValuePair(PARAM_MONITOR_HOST , hostName),
            new NameValuePair(PARAM_MONITOR_TIME , Long.toString(System.currentTimeMillis())),
            };
    Map<String, Object> requestResult = requestResult(params, false);
    Long modifiedTime = (Long) requestResult.get(KEY_MODIFIED);
    // True only when the server time is strictly newer. Example: 1000 against 900 gives true, and
    // 1000 against 1000 gives false.
    return modifiedTime > modified;
  }

  /**
   * Builds a log line such as "Fetch key box from server, key suit count(1). key suit(ns): key
   * name(k), version list(1, 2); ".
   */
  private static String genInfoString(KeyBox keyBox) {
    StringBuilder sb = new StringBuilder();
    Formatter f = new Formatter(sb);
    f.format("Fetch key box from server, ");
    Map<String, KeySuit> keySuitMap = keyBox.getKeySuitMap();
    if (null == keySuitMap || keySuitMap.size() == 0) {
      f.format("no key suit!");
    } else {
      f.format("key suit count(%d). ", keySuitMap.size());
      Iterator<Map.Entry<String, KeySuit>> iterator = keySuitMap.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry<String, KeySuit> entry = iterator.next();
        String key = entry.getKey();
        KeySuit keySuit = entry.getValue();
        f.format("key suit(%s): ", key);
        Map<String, KeyChain> keyChainMap = keySuit.getKeyChainMap();
        if (null != keyChainMap && !keyChainMap.isEmpty()) {
          Iterator<Map.Entry<String, KeyChain>> itr = keyChainMap.entrySet().iterator();
          while (itr.hasNext()) {
            Map.Entry<String, KeyChain> next = itr.next();
            f.format("key name(%s), version list(", next.getKey());
            KeyChain keyChain = next.getValue();
            List<KeyElement> keyElementList = keyChain.getKeyElementList();
            for (int i = 0; i < keyElementList.size(); i++) {
              if (i != 0) {
                f.format(", ");
              }
              f.format("%d", keyElementList.get(i).getVersion());
            }
            f.format("); ");
          }
        } else {
          f.format("no key; ");
        }
      }
    }
    return sb.toString();
  }

  public KeyBox fetch(Map<String, String> namespace2tokenMap) throws CirceServiceException {
    NameValuePair[] params =
        new NameValuePair[] { new NameValuePair(PARAM_ACTION, VALUE_GET_KEY_BOX),
            new NameValuePair(PARAM_NAMESPACE_LIST, genNamespaceTokenList(namespace2tokenMap)), };

    Map<String, Object> requestResult = requestResult(params, false);
    KeyBox ret = (KeyBox) requestResult.get(KEY_KEY_BOX);
    // When the reply carries no key box, null is returned, the stored box is left unchanged and
    // nothing is posted.
    if (null == ret) {
      return null;
    }
    
    // Runs before the field is replaced, so the comparison is between the previously stored box
    // and the new one.
    postMonitorData(keyBox,ret);
    this.keyBox = ret;
    
    if (logger.isInfoEnabled()) {
      logger.info(genInfoString(ret));
    }
    return ret;
  }

  /**
   * Posts the difference between the two boxes with POST. A blank difference posts nothing, and
   * every failure is logged and swallowed, so monitoring problems never make fetch fail.
   */
  void postMonitorData(KeyBox old, KeyBox fetched) {
    try{
      String data = MonitorDataUtil.generateMonitorData(old, fetched);
      if(StringUtils.isBlank(data)){
        logger.warn("Do not need to post monitor data, the keybox is not changed.");
        return;
      }
      String current = Long.toString(System.currentTimeMillis());
      NameValuePair[] params =new NameValuePair[] { 
          new NameValuePair(PARAM_ACTION, VALUE_POST_MONITOR_DATA),
          new NameValuePair(PARAM_MONITOR_DATA,data),
          new NameValuePair(PARAM_MONITOR_IP,this.hostAddress),
          new NameValuePair(PARAM_MONITOR_HOST,this.hostName),
          new NameValuePair(PARAM_MONITOR_TIME,current),
      };
      
      this.requestResult(params, true);
      logger.info(String.format("Monitor data posted:%s",data));
    }catch(Exception ex){
      logger.warn("Fail to post monitor data: " + ex.toString());
    }
  }

}
