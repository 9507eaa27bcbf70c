package com.amazon.ws.emr.hadoop.fs;

import java.io.IOException;

/**
 * Base of the file system's own failures; an IOException, so it passes through the FileSystem
 * methods.
 */
public class EmrFileSystemException extends IOException {
    public EmrFileSystemException() {
    }

    public EmrFileSystemException(String message) {
        super(message);
    }

    public EmrFileSystemException(String message, Throwable cause) {
        super(message, cause);
    }

    public EmrFileSystemException(Throwable cause) {
        super(cause);
    }
}
