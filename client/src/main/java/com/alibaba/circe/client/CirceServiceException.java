/*
 * Exception raised by the client services for bad input, missing or out-of-date keys and wrapped
 * algorithm or conversion failures; each constructor passes its arguments to CirceException.
 */
package com.alibaba.circe.client;

import com.alibaba.circe.CirceException;

public class CirceServiceException extends CirceException {

    private static final long serialVersionUID = -6759593133515297387L;

    public CirceServiceException() {
        super();
    }

    public CirceServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public CirceServiceException(String message) {
        super(message);
    }

    public CirceServiceException(Throwable cause) {
        super(cause);
    }

}
