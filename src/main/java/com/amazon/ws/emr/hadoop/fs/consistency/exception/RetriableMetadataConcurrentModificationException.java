/*
 * Signals that a metadata change met a concurrent modification and may be retried, set apart from
 * the rejected case by type alone. Like that case, it extends EmrFileSystemException and each
 * constructor forwards its arguments unchanged.
 */
package com.amazon.ws.emr.hadoop.fs.consistency.exception;

import com.amazon.ws.emr.hadoop.fs.EmrFileSystemException;

/**
 * Signals that a metadata modification may be retried because of a concurrent modification.
 */
public class RetriableMetadataConcurrentModificationException extends EmrFileSystemException {
    public RetriableMetadataConcurrentModificationException() {
    }

    public RetriableMetadataConcurrentModificationException(String message) {
        super(message);
    }

    public RetriableMetadataConcurrentModificationException(String message, Throwable cause) {
        super(message, cause);
    }

    public RetriableMetadataConcurrentModificationException(Throwable cause) {
        super(cause);
    }
}
