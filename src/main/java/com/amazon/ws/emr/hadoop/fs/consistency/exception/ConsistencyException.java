/*
 * A file-system IOException that carries a list of paths. Every constructor without a paths
 * argument uses an empty list, so getPaths returns null only if null was passed in.
 */
package com.amazon.ws.emr.hadoop.fs.consistency.exception;

import com.amazon.ws.emr.hadoop.fs.EmrFileSystemException;

import java.util.Collections;
import java.util.List;

import org.apache.hadoop.fs.Path;

/**
 * S3 and the metadata store disagree; carries the paths found inconsistent.
 */
public class ConsistencyException extends EmrFileSystemException {
    private final List<Path> paths;

    public ConsistencyException() {
        this.paths = Collections.emptyList();
    }

    public ConsistencyException(String message) {
        this(message, Collections.<Path>emptyList());
    }

    public ConsistencyException(String message, List<Path> paths) {
        super(message);
        this.paths = paths;
    }

    public ConsistencyException(String message, Throwable cause) {
        super(message, cause);
        this.paths = Collections.emptyList();
    }

    public ConsistencyException(Throwable cause) {
        super(cause);
        this.paths = Collections.emptyList();
    }

    /**
     * Returns the very list given to the constructor, not a copy.
     */
    public List<Path> getPaths() {
        return paths;
    }
}
