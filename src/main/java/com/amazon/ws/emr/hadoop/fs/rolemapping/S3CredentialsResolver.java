package com.amazon.ws.emr.hadoop.fs.rolemapping;

import com.amazon.ws.emr.hadoop.fs.s3.lite.call.S3Call;
import com.amazonaws.auth.AWSCredentialsProvider;

/**
 * Picks the credentials an S3 call is made with.
 */
public interface S3CredentialsResolver {
    AWSCredentialsProvider resolve(S3Call s3Call);
}
