package com.amazon.ws.emr.hadoop.fs.consistency.exception;

/**
 * Thrown when the type of a file does not match what it is expected to be.
 */
public class FileTypeMismatchConsistencyException extends ConsistencyException {
    /**
     * Constructors only forward to ConsistencyException; this subtype adds no state, so callers
     * tell it apart by type.
     */
    public FileTypeMismatchConsistencyException() {}

    public FileTypeMismatchConsistencyException(String message) {
        super(message);
    }

    public FileTypeMismatchConsistencyException(String message, Throwable cause) {
        super(message, cause);
    }

    public FileTypeMismatchConsistencyException(Throwable cause) {
        super(cause);
    }
}
