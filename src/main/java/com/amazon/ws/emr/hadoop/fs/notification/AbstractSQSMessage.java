package com.amazon.ws.emr.hadoop.fs.notification;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

/**
 * Base of this file system's messages sent to SQS as JSON: the operation and its path arguments,
 * and whether the operation was configured to fail on an inconsistency.
 *
 */
public abstract class AbstractSQSMessage {

    // The API which was called
    private final Notifier.Api api;

    // The path arguments to the API; arg1 is null except for rename
    private final String arg0;
    private final String arg1;

    // True if the caller of the API got an exception for the inconsistency
    private final boolean throwExceptionOnInconsistency;

    /**
     *
     * @param conf configuration to read consistency config from
     * @param api  API which was called
     * @param arg0 path argument to the API
     * @param arg1 second path argument to the API or null (only rename has 2 path arguments)
     */
    protected AbstractSQSMessage(Configuration conf, Notifier.Api api, Path arg0, Path arg1) {
        this.api = api;
        this.arg0 = arg0 == null ? null : arg0.toString();
        this.arg1 = arg1 == null ? null : arg1.toString();
        this.throwExceptionOnInconsistency = conf.getBoolean(
                "fs.s3.consistent.throwExceptionOnInconsistency", true);
    }
}
