/*
 * Keeps one shared in-memory key box fetched from a key server and hands out per-namespace key
 * suits to the services. init validates settings, gives the fetcher its URL and timeouts, and
 * starts a daemon thread that refreshes the box every interval seconds; registerNamespace records
 * a namespace's token and caller class and forces an immediate fetch, failing when the suit is
 * absent. Locks are taken in the order service map, token map, keyBoxLock; keyBoxLock alone
 * serialises fetches and edits of the box. close stops the refresh thread.
 */
package com.alibaba.circe.client.impl;

import com.alibaba.circe.client.CirceServiceException;
import com.alibaba.circe.internal.transfer.KeyBox;
import com.alibaba.circe.internal.transfer.KeySuit;

import java.util.Formatter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CirceConnector {
  
  private static final Log logger = LogFactory.getLog(CirceConnector.class);
  
  private String serverAddress;//密钥服务器地址
  private String contextPath = "/service";
  
  /**
   * Seconds between refreshes, read on every loop, so setInterval after init takes effect from the
   * next sleep; 120 gives a 120000 ms sleep.
   */
  private volatile int interval = 120;
  private int connectionTimeout = 200;
  private int soTimeout = 1000;
  
  /**
   * Tokens of all registered namespaces; every fetch is given this whole map.
   */
  private final Map<String, String> namespace2tokenMap = new ConcurrentHashMap<String, String>();
  private final Map<String, Set<String>> namespace2serviceMap = new ConcurrentHashMap<String, Set<String>>();
  
  /**
   * Replaced as a whole on each fetch and read without locking by getKeySuit, hence volatile.
   */
  private volatile KeyBox keyBox;
  
  private final Object keyBoxLock = new Object();
  private volatile Thread keyFetchThread;
  private volatile boolean stopped = false;
  
  private final KeyBoxFetcher keyBoxFetcher = new KeyBoxFetcher();
  
  public String getServerAddress() {
    return serverAddress;
  }

  public void setServerAddress(String serverAddress) {
    this.serverAddress = serverAddress;
  }

  
  public String getContextPath() {
    return contextPath;
  }

  public void setContextPath(String contextPath) {
    this.contextPath = contextPath;
  }
  
  public int getInterval() {
    return interval;
  }

  
  public void setInterval(int interval) {
    this.interval = interval;
  }

  
  public int getConnectionTimeout() {
    return connectionTimeout;
  }

  
  public void setConnectionTimeout(int connectionTimeout) {
    this.connectionTimeout = connectionTimeout;
  }

  
  public int getSoTimeout() {
    return soTimeout;
  }

  
  public void setSoTimeout(int soTimeout) {
    this.soTimeout = soTimeout;
  }

  public void init() throws CirceServiceException {
    if (StringUtils.isBlank(serverAddress)) {
      throw new IllegalStateException("member serverAddress is blank!");
    }
    
    if (interval < 1) {
      throw new IllegalStateException("member interval must be a positive number!");
    }
    
    if (connectionTimeout < 1) {
      throw new IllegalStateException("member connectionTimeout must be a positive number!");
    }
    
    if (soTimeout < 1) {
      throw new IllegalStateException("member soTimeout must be a positive number!");
    }
    
    // The fetcher is configured only here, so registerNamespace, which fetches at once, works only
    // after init.
    keyBoxFetcher.connectionTimeout = connectionTimeout;
    keyBoxFetcher.soTimeout = soTimeout;
    keyBoxFetcher.accessUrl = "http://" + serverAddress+contextPath;
    keyBoxFetcher.init();

    keyFetchThread = new Thread(new KeyFetchTask(), "circe-key-fetcher");
    keyFetchThread.setDaemon(true);
    keyFetchThread.start();
  }
  
  public void close() throws CirceServiceException {
    logger.info("Close CirceConnector.");
    
    // stopped is set before the interrupt so the thread, woken from its sleep, sees it and returns
    // instead of fetching again.
    this.stopped = true;
    
    this.keyFetchThread.interrupt();
  }
  
  public void registerNamespace(String namespace, String token, String serviceName)
      throws CirceServiceException {//注册应用的命名空间、密钥令牌token，调用方的类名，并从服务器拉取密钥数据
    synchronized (namespace2serviceMap) {
      synchronized (namespace2tokenMap) {
        // A known namespace only gains another caller class and keeps the token from its first
        // registration; the same class registering twice is refused.
        if (namespace2tokenMap.containsKey(namespace)) {
          Set<String> set = namespace2serviceMap.get(namespace);
          
          if (null == set) {
            set = new HashSet<String>();//第一个
            set.add(serviceName);
            
            namespace2serviceMap.put(namespace, set);
          } else {
            if (set.contains(serviceName)) {
              throw new CirceServiceException("Namespace(" + namespace + ") of " + serviceName
                  + " already registered!");
            }
            set.add(serviceName);
          }
        } else {
          Set<String> set = new HashSet<String>();
          set.add(serviceName);
          
          namespace2serviceMap.put(namespace, set);
          namespace2tokenMap.put(namespace, token);
        }
        try {
          // Forced so the new namespace's token is used even while the current box would not need
          // refreshing.
          fetchKeyBoxFromServer(true);//request to server
        
          if (this.keyBox == null) {
            String errMsg = "FAIL to get key box from server when register namespace(" + namespace + ")!";
            logger.error(errMsg);
            throw new CirceServiceException(errMsg);
          }
        
          // The box may lack this namespace; the server's per-namespace error message, when
          // present, is appended to the exception text.
          if (this.keyBox.getKeySuit(namespace) == null) {
            String msg = this.keyBox.getErrMsgMap().get(namespace);
          
            Formatter formatter = new Formatter();
            formatter.format(
                "FAIL to get key suit of namespace from server when register namespace(%s)",
                namespace);
            if (null != msg) {
              formatter.format(": %s", msg);
            }
          
            String errMsg = formatter.toString();
            logger.error(errMsg);
            throw new CirceServiceException(errMsg);
          }
        } catch (CirceServiceException e) {
          unregisterNamespace(namespace, serviceName);//a refused caller leaves the maps, so that it may register again
          throw e;
        }
      }
    }
  }
  
  /**
   * Holding the set monitor keeps a concurrent register from re-adding a caller between the
   * emptiness check and removal; the suit is removed under keyBoxLock so it does not race a fetch
   * that swaps the box.
   */
  public void unregisterNamespace(String namespace, String serviceName) {//如果namespace下的所有调用方全部没有了，就删除密钥拉取线程中的namespace2Tokenmap、keybox中的namespace对应的密钥数据，但线程还会继续拉取其它的密钥数据
    synchronized (namespace2serviceMap) {
      Set<String> set = this.namespace2serviceMap.get(namespace);
    
      if (set != null) {
        set.remove(serviceName);
      }
    
      if ((set == null) || (set.size() == 0)) {
        this.namespace2serviceMap.remove(namespace);
        this.namespace2tokenMap.remove(namespace);
        synchronized (this.keyBoxLock) {
          if (this.keyBox != null) {
            this.keyBox.getKeySuitMap().remove(namespace);
          }
        }
      }
    }
  }
  
  public KeySuit getKeySuit(String namespace, String token) throws CirceServiceException {//获取命名空间下的秘钥套件
    return this.keyBox == null ? null : this.keyBox.getKeySuit(namespace);
  }
  
  /**
   * force refetches unconditionally; otherwise an existing box is replaced only when needFetch
   * reports a change since its modified time, and only this path logs per-namespace errors.
   */
  private void fetchKeyBoxFromServer(boolean force) throws CirceServiceException {
    synchronized (this.keyBoxLock) {
      if (force || this.keyBox == null) {
        // If fetch yields null it is stored; registerNamespace checks for that, and the next
        // unforced call refetches because the box is null.
        this.keyBox = this.keyBoxFetcher.fetch(namespace2tokenMap);
      } else if (this.keyBoxFetcher.needFetch(namespace2tokenMap, this.keyBox.getModified())) {//根据keyBox的修改时间判断是否需要重新拉取
        KeyBox fetched = this.keyBoxFetcher.fetch(namespace2tokenMap);
        logErrorMsg(fetched);
        
        this.keyBox = fetched;
      }
    }
  }
  
  static void logErrorMsg(KeyBox fetched) {
    Map<String, String> errMsgMap = fetched.getErrMsgMap();
    Iterator<Map.Entry<String, String>> iterator = errMsgMap.entrySet().iterator();
    
    while (iterator.hasNext()) {
      Map.Entry<String, String> entry = iterator.next();
      String namespace = entry.getKey();
      String errMsg = entry.getValue();
      
      String message = String.format("Fail to get Key Suit of namespace(%s): %s", namespace, errMsg);
      logger.error(message);
    }
  }
  
  private class KeyFetchTask implements Runnable {
    public void run() {
      try {
        // Sleeping first means the first refresh comes interval seconds after init; any exception
        // from the sleep, including the interrupt from close, is logged and stopped is checked
        // next.
        while (!stopped) {
          try {
            Thread.sleep(interval * 1000L);
          } catch (Exception e) {
            logger.warn("Exception when the key fetch task sleep: " + e.toString());
          }
          
          if (stopped) {
            return;
          }
          
          // Failures are logged and swallowed, so the thread keeps running and the previous box
          // stays in use.
          try {
            fetchKeyBoxFromServer(false);
          } catch (Exception e) {
            logger.error("Exception when fetchKeyBoxFromServer: ", e);
          }
        }
      } finally {
        logger.warn("the key fetch thread exit!");
      }
    }
  }
}
