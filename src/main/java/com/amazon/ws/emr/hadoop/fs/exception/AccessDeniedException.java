package com.amazon.ws.emr.hadoop.fs.exception;

/**
 * Thrown when no credentials can be had for an S3 call.
 */
public class AccessDeniedException extends RuntimeException {
    public AccessDeniedException(String message) {
        super(message);
    }

    public AccessDeniedException(String message, Throwable cause) {
        super(message, cause);
    }
}
