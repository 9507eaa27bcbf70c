package com.amazon.ws.emr.hadoop.fs.s3.lite.call;

import com.amazonaws.auth.policy.actions.S3Actions;

import java.util.Collection;
import java.util.List;

/**
 * One call made to S3: the resources it touches and the S3 actions it needs on them.
 */
public interface S3Call {
    Collection<S3Resource> getS3Resources();

    List<S3Actions> getS3Actions();
}
