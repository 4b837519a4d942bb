/*
 * Signals failures from the algorithm classes, such as a key group of the wrong size or a wrapped
 * cipher error. Each constructor passes straight to CirceException, so the error code keeps its
 * default of 0.
 */
package com.alibaba.circe;

public class CirceAlgorithmException extends CirceException {

    private static final long serialVersionUID = -7249920210435785577L;

    /**
     * default constructor, use super class constructor
     */
    public CirceAlgorithmException() {
        super();
    }

    public CirceAlgorithmException(String message, Throwable cause) {
        super(message, cause);
    }

    public CirceAlgorithmException(String message) {
        super(message);
    }

    public CirceAlgorithmException(Throwable cause) {
        super(cause);
    }

}
