/*
 * Marks an upload seen as incomplete, as a ConsistencyException subtype; the four constructors
 * cover every mix of message and cause and pass them straight to the superclass.
 */
package com.amazon.ws.emr.hadoop.fs.consistency.exception;

/**
 * Thrown when an upload is detected as incomplete.
 */
public class UploadIncompleteConsistencyException extends ConsistencyException {
    public UploadIncompleteConsistencyException() {
    }

    public UploadIncompleteConsistencyException(String message) {
        super(message);
    }

    public UploadIncompleteConsistencyException(String message, Throwable cause) {
        super(message, cause);
    }

    public UploadIncompleteConsistencyException(Throwable cause) {
        super(cause);
    }
}
