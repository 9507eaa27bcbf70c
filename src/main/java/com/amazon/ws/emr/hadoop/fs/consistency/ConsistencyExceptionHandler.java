package com.amazon.ws.emr.hadoop.fs.consistency;

import com.amazon.ws.emr.hadoop.fs.consistency.exception.ConsistencyException;
import com.google.inject.Inject;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs consistency exceptions and rethrows them when configured to do so.
 */
public class ConsistencyExceptionHandler {
    private final Logger LOG = LoggerFactory.getLogger(ConsistencyExceptionHandler.class);
    private boolean shouldThrow;
    private final String msgHeader;
    
    @Inject
    public ConsistencyExceptionHandler(final Configuration configuration) {
        // Defaults to true, so inconsistencies are rethrown unless this key is explicitly set to
        // false.
        this.shouldThrow = configuration.getBoolean("fs.s3.consistent.throwExceptionOnInconsistency", true);
        // Fixed at construction, so every log line shows whether the caller was also given the
        // exception.
        this.msgHeader = this.shouldThrow ? "Throwing Exception: " : "Logging Exception: ";
    }

    /**
     * Handles a ConsistencyException based on its configuration. 
     * 
     * If logger is null, then msg will be ignored and the exception will be logged together with
     * the location where handle was originally called.
     * Otherwise, the provided logger and msg are used.
     * 
     * @throws ConsistencyException if the configuration says to throw on inconsistency
     */
    public void handle(ConsistencyException exception, Logger logger, String msg) throws ConsistencyException {
        if (logger == null) {
            // output the first stack trace element, excluding calls from this class or Thread
            StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
            // The trace begins with frames from Thread and from this class, including the
            // one-argument overload; the first other frame is the caller. If none is found,
            // nothing is logged but the throw below still happens.
            for (StackTraceElement traceElement : traceElements) {
                if (!traceElement.getClassName().equals(Thread.class.getName()) &&
                        !traceElement.getClassName().equals(this.getClass().getName())) {
                    LOG.error(this.msgHeader + traceElement.toString() + ": " + exception.getMessage());
                    break;
                }
            }
        } else {
            // Here only msg is logged; the exception's own message is not added.
            logger.error(this.msgHeader + msg);
        }
        
        // should we throw the exception?
        if (this.shouldThrow) {
            // The same instance is rethrown, so its original stack trace is kept.
            throw exception;
        }
    }
    
    public void handle(ConsistencyException exception) throws ConsistencyException {
        this.handle(exception, null, null);
    }
}
