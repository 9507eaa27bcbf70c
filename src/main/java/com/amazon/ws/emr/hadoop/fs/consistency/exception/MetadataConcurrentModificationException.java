/*
 * Signals a metadata change rejected because of a concurrent modification. It extends
 * EmrFileSystemException directly rather than ConsistencyException, and each constructor forwards
 * its message and cause unchanged to the matching superclass constructor.
 */
package com.amazon.ws.emr.hadoop.fs.consistency.exception;

import com.amazon.ws.emr.hadoop.fs.EmrFileSystemException;

/**
 * Signals that a metadata modification was rejected because of a concurrent modification.
 */
public class MetadataConcurrentModificationException extends EmrFileSystemException {
    public MetadataConcurrentModificationException() {
    }

    public MetadataConcurrentModificationException(String message) {
        super(message);
    }

    public MetadataConcurrentModificationException(String message, Throwable cause) {
        super(message, cause);
    }

    public MetadataConcurrentModificationException(Throwable cause) {
        super(cause);
    }
}
