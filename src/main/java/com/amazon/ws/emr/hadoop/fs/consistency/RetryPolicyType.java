package com.amazon.ws.emr.hadoop.fs.consistency;

/**
 * Defines types of retry policies supported by this file system implementation.
 */
public enum RetryPolicyType {
    /**
     * Exponential backoff retry.
     */
    EXPONENTIAL,
    /**
     * Fixed-time interval based retry.
     */
    FIXED,
    /**
     * No retry required.
     */
    NONE
}
