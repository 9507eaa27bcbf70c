/*
 * Checks how S3UriUtils splits an s3 Path into bucket and key. The key drops the leading slash and
 * keeps spaces as written. A bucket root gives an empty key whether or not the path ends in a
 * slash.
 */
package com.amazon.ws.emr.hadoop.fs.util;

import static org.junit.Assert.assertEquals;

import org.apache.hadoop.fs.Path;
import org.junit.Test;

public class S3UriUtilsTest {

    @Test
    public void bucketAndKeyOfS3Paths() {
        Path path = new Path("s3://bucket/logs/app 1.txt");
        assertEquals("bucket", S3UriUtils.pathToBucket(path));
        assertEquals("logs/app 1.txt", S3UriUtils.pathToKey(path));
        assertEquals("", S3UriUtils.pathToKey(new Path("s3://bucket/")));
        assertEquals("", S3UriUtils.pathToKey(new Path("s3://bucket")));
        // An underscore in the bucket name comes through unchanged.
        assertEquals("my_bucket", S3UriUtils.pathToBucket(new Path("s3://my_bucket/key")));
    }
}
