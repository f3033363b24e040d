package com.adventnet.zoho.search.fs.exception;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * 
 *         Class for throwing file system based exceptions
 * 
 */
public class FSException extends java.lang.Exception {

    /**
     * This is kept alongside the superclass cause so that getException can return the wrapped
     * throwable. Only the constructors that take a Throwable set it.
     */
    private Throwable cause = null;

    private String errMessage = null;

    /**
     * It stays 0 unless a constructor or setErrorCode supplies a code. LocalFSSocket returns this
     * code as a Long to its caller.
     */
    private int errorCode = 0;

    /**
     * Contructs an FSException with no specified detail message.
     */
    public FSException() {
        super();
    }

    /**
     * Constructs an FSException with the specified detail message
     */
    public FSException(String errMessage) {
        super(errMessage);
        this.errMessage = errMessage;
    }

    /**
     * Constructs an FSException with the specified detail message and stores
     * the Exception
     */
    public FSException(String errMessage, Throwable ex) {
        super(errMessage, ex);
        this.cause = ex;
    }

    /**
     * Constructs an FSException with the specified errorCode
     */
    public FSException(String errMsg, int errorCode) {
        super(errMsg);
        this.errorCode = errorCode;
    }

    /**
     * Constructs an FSException with the specified detail message and stores
     * the Exception and errorCode
     */
    public FSException(String errMsg, Throwable ex, int errorCode) {
        super(errMsg, ex);
        this.cause = ex;
        this.errorCode = errorCode;
    }

    /**
     * return error code
     * 
     * @return the error code
     */
    public int getErrorCode() {
        return this.errorCode;
    }

    /**
     * sets the error code
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Get the Exception caught
     * 
     * @return the original Exception
     */
    public Throwable getException() {
        return cause;
    }

    /**
     * return the error message
     * 
     * @return the error message
     */
    @Override
    public String getMessage() {
        return super.getMessage();
    }

    /**
     * The wrapped cause's trace is printed first, then this exception's own trace, both to the
     * same destination. The two overloads below follow the same order.
     */
    @Override
    public void printStackTrace() {

        if (cause != null) {
            cause.printStackTrace();
        }
        super.printStackTrace();
    }

    @Override
    public void printStackTrace(PrintStream ps) {
        if (cause != null) {
            cause.printStackTrace(ps);
        }
        super.printStackTrace(ps);
    }

    @Override
    public void printStackTrace(PrintWriter pw) {
        if (cause != null) {
            cause.printStackTrace(pw);
        }
        super.printStackTrace(pw);
    }
}
