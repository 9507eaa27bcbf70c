package com.amazon.ws.emr.hadoop.fs.consistency.exception;

/**
 * Thrown when the last modified timestamp for the object does not match what it is expected to be.
 */
public class TimestampMismatchConsistencyException extends ConsistencyException {
    /**
     * Constructors only forward to ConsistencyException; this subtype adds no state, so callers
     * tell it apart by type alone.
     */
    public TimestampMismatchConsistencyException() {
    }

    public TimestampMismatchConsistencyException(String message) {
        super(message);
    }

    public TimestampMismatchConsistencyException(String message, Throwable cause) {
        super(message, cause);
    }

    public TimestampMismatchConsistencyException(Throwable cause) {
        super(cause);
    }
}
