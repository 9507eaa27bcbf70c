package com.amazon.ws.emr.hadoop.fs.util;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.amazon.ws.emr.hadoop.fs.consistency.ItemKeys;
import com.amazon.ws.emr.hadoop.fs.dynamodb.ItemKey;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.retry.RetryPolicies;
import org.apache.hadoop.io.retry.RetryPolicy;
import org.apache.hadoop.io.retry.RetryProxy;
import org.apache.hadoop.util.VersionInfo;

public final class EmrFsUtils {
    /**
     * The cluster's own description on a cluster node; its "jobFlowId" is the cluster id.
     */
    private static final String JOB_FLOW_FILE = "/mnt/var/lib/info/job-flow.json";

    /**
     * How often a failed S3 call that may succeed when repeated is retried, and how long apart.
     */
    private static final int S3_CALL_RETRIES = 3;
    private static final long S3_CALL_RETRY_SLEEP_MILLIS = 1000;

    private EmrFsUtils() {}

    /**
     * The user agent prefix of the AWS clients: this file system and the Hadoop it runs in.
     */
    public static String getUserAgent(Configuration conf) {
        return "emrfs hadoop/" + VersionInfo.getVersion();
    }

    /**
     * The id of the cluster this node belongs to. Off a cluster there is none and this throws.
     */
    public static String getJobFlowId() {
        try (Reader reader = Files.newBufferedReader(Paths.get(JOB_FLOW_FILE), StandardCharsets.UTF_8)) {
            JsonObject jobFlow = JsonParser.parseReader(reader).getAsJsonObject();
            return jobFlow.get("jobFlowId").getAsString();
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("No job flow id in " + JOB_FLOW_FILE, e);
        }
    }

    public static String getDefaultScheme() {
        return "s3";
    }

    public static String pathToBucket(Path path) {
        return S3UriUtils.pathToBucket(path);
    }

    public static String pathToKey(Path path) {
        return S3UriUtils.pathToKey(path);
    }

    /**
     * The absolute path, without scheme or bucket, of a key: callers qualify it with the file
     * system's URI.
     */
    public static Path keyToPath(String key) {
        return new Path("/" + key);
    }

    public static Path getPathForS3Object(String bucket, String key) {
        return new Path(getDefaultScheme() + "://" + bucket + "/" + key);
    }

    public static ItemKey getItemKey(String bucket, String key) {
        return ItemKeys.toItemKey(bucket, key);
    }

    public static String itemKeyToKey(ItemKey itemKey) {
        return ItemKeys.getS3Key(itemKey);
    }

    /**
     * The s3:// path of the item: its hash key starts with "/" and the bucket.
     */
    public static String itemKeyToPathString(ItemKey itemKey) {
        String hashKey = itemKey.getHashKey();
        int slash = hashKey.indexOf('/', 1);
        String bucket = slash < 0 ? hashKey.substring(1) : hashKey.substring(1, slash);
        return getPathForS3Object(bucket, itemKeyToKey(itemKey)).toString();
    }

    public static CannedAccessControlList getAcl(Configuration conf) {
        return ConfigurationUtils.getAcl(conf);
    }

    /**
     * The client, with each call repeated a few times when it fails in a way that may pass: a
     * client-side failure or a server error that the SDK deems retryable.
     */
    public static AmazonS3 getAmazonS3WithRetryPolicy(AmazonS3 s3) {
        final RetryPolicy retries = RetryPolicies.retryUpToMaximumCountWithFixedSleep(
            S3_CALL_RETRIES, S3_CALL_RETRY_SLEEP_MILLIS, java.util.concurrent.TimeUnit.MILLISECONDS);
        RetryPolicy policy = (e, attempts, failovers, idempotent) -> {
            boolean mayPass = e instanceof AmazonClientException && ((AmazonClientException) e).isRetryable()
                && !(e instanceof AmazonServiceException && ((AmazonServiceException) e).getStatusCode() < 500);
            return mayPass ? retries.shouldRetry(e, attempts, failovers, idempotent)
                : RetryPolicies.TRY_ONCE_THEN_FAIL.shouldRetry(e, attempts, failovers, idempotent);
        };
        return (AmazonS3) RetryProxy.create(AmazonS3.class, s3, policy);
    }
}
