/*
 * Marks a deletion seen as still in progress, as a ConsistencyException subtype; each constructor
 * forwards its arguments unchanged to the matching superclass constructor.
 */
package com.amazon.ws.emr.hadoop.fs.consistency.exception;

/**
 * Thrown when an object deletion is detected as in progress.
 */
public class DeleteInProgressConsistencyException extends ConsistencyException {
    public DeleteInProgressConsistencyException() {
    }

    public DeleteInProgressConsistencyException(String message) {
        super(message);
    }

    public DeleteInProgressConsistencyException(String message, Throwable cause) {
        super(message, cause);
    }

    public DeleteInProgressConsistencyException(Throwable cause) {
        super(cause);
    }
}
