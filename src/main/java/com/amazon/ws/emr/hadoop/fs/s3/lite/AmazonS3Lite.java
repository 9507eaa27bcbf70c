package com.amazon.ws.emr.hadoop.fs.s3.lite;

import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.ObjectMetadata;

/**
 * The S3 calls the command line makes, as AmazonS3 declares them.
 */
public interface AmazonS3Lite {
    ListObjectsV2Result listObjectsV2(ListObjectsV2Request listObjectsV2Request);

    ObjectMetadata getObjectMetadata(String bucketName, String key);

    boolean doesBucketExist(String bucketName);
}
