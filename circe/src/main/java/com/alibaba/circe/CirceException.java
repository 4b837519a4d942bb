package com.alibaba.circe;

/**
 * my exception
 */
public class CirceException extends Exception {

    private static final long serialVersionUID = 2909181131842863802L;

    /**
     * error code.
     */
    private int errorCode;

    /**
     * get error code.
     * 
     * @return error code
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * set error code.
     * 
     * @param errorCode error code
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * default constructor, use super class constructor.
     */
    public CirceException() {
        super();
    }

    /**
     * init by error message and cause.
     * 
     * @param message error message
     * @param cause cause by error
     */
    public CirceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * init by error message.
     * 
     * @param message error message
     */
    public CirceException(String message) {
        super(message);
    }

    /**
     * init by some error cause.
     * 
     * @param cause cause by error
     */
    public CirceException(Throwable cause) {
        super(cause);
    }

}
