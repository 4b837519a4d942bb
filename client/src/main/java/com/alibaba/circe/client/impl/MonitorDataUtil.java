package com.alibaba.circe.client.impl;

import com.alibaba.circe.internal.CirceConstants;
import com.alibaba.circe.internal.transfer.KeyBox;
import com.alibaba.circe.internal.transfer.KeySuit;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Map;

/**
 * The report that KeyBoxFetcher posts to the server after each fetch.
 */
class MonitorDataUtil {

  static String getIp() throws UnknownHostException {
    return InetAddress.getLocalHost().getHostAddress();
  }

  /**
   * Lists "namespace:modified" for each namespace of the fetched box whose suit is new or whose
   * modified stamp differs from the old box's, separated by commas; blank when none did.
   */
  static String generateMonitorData(KeyBox old, KeyBox fetched) {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, KeySuit> entry : fetched.getKeySuitMap().entrySet()) {
      KeySuit oldSuit = old == null ? null : old.getKeySuit(entry.getKey());
      long modified = entry.getValue().getModified();
      if (oldSuit == null || oldSuit.getModified() != modified) {
        if (sb.length() > 0) {
          sb.append(",");
        }
        synchronized (CirceConstants.MONITOR_DATE_FORMATTER) {
          sb.append(entry.getKey()).append(":")
              .append(CirceConstants.MONITOR_DATE_FORMATTER.format(new Date(modified)));
        }
      }
    }
    return sb.toString();
  }
}
