package com.amazon.ws.emr.hadoop.fs.consistency.exception;

/**
 * Thrown when an S3 object is expected to exist but cannot be found.
 */
public class NoSuchS3ObjectConsistencyException extends ConsistencyException {
    /**
     * Constructors only forward to ConsistencyException; this subtype adds no state, so callers
     * tell it apart by type.
     */
    public NoSuchS3ObjectConsistencyException() {
    }

    public NoSuchS3ObjectConsistencyException(String message) {
        super(message);
    }

    public NoSuchS3ObjectConsistencyException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoSuchS3ObjectConsistencyException(Throwable cause) {
        super(cause);
    }
}
