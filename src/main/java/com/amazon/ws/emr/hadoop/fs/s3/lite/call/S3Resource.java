package com.amazon.ws.emr.hadoop.fs.s3.lite.call;

/**
 * A bucket, and the key or prefix in it (null for the bucket itself).
 */
public final class S3Resource {
    private final String bucketName;
    private final String path;

    public S3Resource(String bucketName, String path) {
        this.bucketName = bucketName;
        this.path = path;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getPath() {
        return path;
    }
}
