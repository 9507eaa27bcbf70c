package org.apache.hadoop.fs.common;

import java.io.IOException;

/**
 * Stand-in for the cluster's Hadoop extension interface of the same name, which no registry
 * serves: an output stream that can be abandoned instead of completed.
 */
public interface Abortable {
    void abort() throws IOException;
}
