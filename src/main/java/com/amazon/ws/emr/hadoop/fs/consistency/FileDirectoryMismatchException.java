/*
 * An IOException that carries only a caller-supplied message, with no cause.
 */
package com.amazon.ws.emr.hadoop.fs.consistency;

import java.io.IOException;

public class FileDirectoryMismatchException extends IOException {
    public FileDirectoryMismatchException(String message) {
        super(message);
    }
}
