/*
 * Unchecked exception that carries an optional message and cause. Each constructor only passes its
 * arguments to RuntimeException, so callers need not declare it.
 */
package com.amazon.ws.emr.core;

public class UnavailableServiceEndPointException extends RuntimeException {

    public UnavailableServiceEndPointException() {}

    public UnavailableServiceEndPointException(String message) {
        super(message);
    }

    public UnavailableServiceEndPointException(String message,
                                               Throwable cause) {
        super(message, cause);
    }

    public UnavailableServiceEndPointException(Throwable cause) {
        super(cause);
    }

    /**
     * Protected, so only subclasses and same-package code can turn off suppressed-exception
     * recording or stack trace capture.
     */
    protected UnavailableServiceEndPointException(String message,
                                                  Throwable cause,
                                                  boolean enableSuppression,
                                                  boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
