package com.amazon.ws.emr.hadoop.fs.consistency.exception;

/**
 * Thrown when the etag for the object does not match what it is expected to be.
 */
public class EtagMismatchConsistencyException extends ConsistencyException {
    /**
     * Constructors only forward to ConsistencyException; this subtype adds no state, so callers
     * tell it apart by type.
     */
    public EtagMismatchConsistencyException() {
    }

    public EtagMismatchConsistencyException(String message) {
        super(message);
    }

    public EtagMismatchConsistencyException(String message, Throwable cause) {
        super(message, cause);
    }

    public EtagMismatchConsistencyException(Throwable cause) {
        super(cause);
    }
}
