/*
 * Hands out one shared instance per fully qualified class name, creating it reflectively on the
 * first request and returning the cached object on later ones.
 */
package com.alibaba.circe.internal;

import com.alibaba.circe.CirceAlgorithmException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CirceAlgorithmManager {

    /**
     * Keyed by the class name passed in; only successful creations are stored, so a failed load is
     * retried on the next call.
     */
    static final Map<String, Object> name2Instance = new ConcurrentHashMap<String, Object>();

    public static Object getAlgorithmFromName(String algorithm) throws CirceAlgorithmException {
        Object circeAlgorithm = name2Instance.get(algorithm);
        if (circeAlgorithm == null) {
            // Re-checking under the lock keeps two racing threads from each creating and storing a
            // different instance.
            synchronized (name2Instance) {
                circeAlgorithm = name2Instance.get(algorithm);
                if (circeAlgorithm == null) {
                    try {
                        circeAlgorithm = Class.forName(algorithm).newInstance();
                        name2Instance.put(algorithm, circeAlgorithm);
                    } catch (Exception e) {
                        throw new CirceAlgorithmException(
                                "Fail to get algorithm instance of class(" + algorithm + "): " + e.toString(), e);
                    }
                }
            }
        }
        return circeAlgorithm;
    }
}
