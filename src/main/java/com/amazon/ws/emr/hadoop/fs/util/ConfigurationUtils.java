package com.amazon.ws.emr.hadoop.fs.util;

import com.amazon.ws.emr.hadoop.fs.consistency.RetryPolicyType;
import com.amazonaws.services.s3.model.CannedAccessControlList;

import org.apache.hadoop.conf.Configuration;

/**
 * The settings the file system and the command line read, with their defaults.
 */
public final class ConfigurationUtils {
    public static final String METADATA_TABLE_NAME_KEY = "fs.s3.consistent.metadata.tableName";
    public static final String METADATA_READ_CAPACITY_KEY = "fs.s3.consistent.metadata.read.capacity";
    public static final String METADATA_WRITE_CAPACITY_KEY = "fs.s3.consistent.metadata.write.capacity";
    public static final String METADATA_ETAG_VERIFICATION_KEY = "fs.s3.consistent.metadata.etag.verification.enabled";
    public static final String METADATA_DELETE_TTL_EXPIRATION_SECONDS_KEY =
            "fs.s3.consistent.metadata.delete.ttl.expiration.seconds";

    public static final String CONSISTENT_KEY = "fs.s3.consistent";
    public static final String RETRY_POLICY_TYPE_KEY = "fs.s3.consistent.retryPolicyType";
    public static final String RETRY_PERIOD_SECONDS_KEY = "fs.s3.consistent.retryPeriodSeconds";
    public static final String RETRY_COUNT_KEY = "fs.s3.consistent.retryCount";
    public static final String CSE_ENABLED_KEY = "fs.s3.cse.enabled";
    public static final String SSE_ENABLED_KEY = "fs.s3.enableServerSideEncryption";
    public static final String SSE_ALGORITHM_KEY = "fs.s3.serverSideEncryptionAlgorithm";
    public static final String CANNED_ACL_KEY = "fs.s3.canned.acl";
    public static final String BLOCK_SIZE_KEY = "fs.s3.block.size";
    public static final String BUCKETS_CREATE_ENABLED_KEY = "fs.s3.buckets.create.enabled";
    public static final String BUCKETS_CREATE_REGION_KEY = "fs.s3.buckets.create.region";
    public static final String MULTIPART_PART_SIZE_KEY = "fs.s3n.multipart.uploads.split.size";

    private ConfigurationUtils() {}

    /**
     * Whether the consistent view (the metadata store) is on; off by default.
     */
    public static boolean isConsistencyEnabled(Configuration conf) {
        return conf.getBoolean(CONSISTENT_KEY, false);
    }

    public static RetryPolicyType getRetryPolicyType(Configuration conf) {
        return conf.getEnum(RETRY_POLICY_TYPE_KEY, RetryPolicyType.EXPONENTIAL);
    }

    public static int getConsistencyRetryPeriodSeconds(Configuration conf) {
        return conf.getInt(RETRY_PERIOD_SECONDS_KEY, 10);
    }

    public static int getConsistencyRetryCount(Configuration conf) {
        return conf.getInt(RETRY_COUNT_KEY, 5);
    }

    public static boolean isClientSideEncryptionEnabled(Configuration conf) {
        return conf.getBoolean(CSE_ENABLED_KEY, false);
    }

    public static boolean isServerSideEncryptionEnabled(Configuration conf) {
        return conf.getBoolean(SSE_ENABLED_KEY, false);
    }

    public static String getServerSideEncryptionAlgorithm(Configuration conf) {
        return conf.getTrimmed(SSE_ALGORITHM_KEY, "AES256");
    }

    /**
     * @return the canned ACL given to every object written, or null for the bucket's default
     */
    public static CannedAccessControlList getAcl(Configuration conf) {
        String acl = conf.getTrimmed(CANNED_ACL_KEY);
        return acl == null || acl.isEmpty() ? null : CannedAccessControlList.valueOf(acl);
    }

    /**
     * The part size of multipart uploads and copies, which S3 wants to be at least 5 MiB; objects
     * up to it go in one request.
     */
    public static long getMultipartPartSize(Configuration conf) {
        return Math.max(conf.getLong(MULTIPART_PART_SIZE_KEY, 128 * 1024 * 1024), 5 * 1024 * 1024);
    }

    public static long getBlockSize(Configuration conf) {
        return conf.getLongBytes(BLOCK_SIZE_KEY, 64 * 1024 * 1024);
    }

    /**
     * Whether a missing bucket is created when the file system starts; off by default.
     */
    public static boolean isCreateBucketEnabled(Configuration conf) {
        return conf.getBoolean(BUCKETS_CREATE_ENABLED_KEY, false);
    }

    public static String getBucketsCreateRegion(Configuration conf) {
        return conf.getTrimmed(BUCKETS_CREATE_REGION_KEY, "us-east-1");
    }

    public static String getMetadataTableName(Configuration conf) {
        return conf.get(METADATA_TABLE_NAME_KEY, "EmrFSMetadata");
    }

    public static long getDefaultReadCapacity(Configuration conf) {
        return conf.getLong(METADATA_READ_CAPACITY_KEY, 500);
    }

    public static long getDefaultWriteCapacity(Configuration conf) {
        return conf.getLong(METADATA_WRITE_CAPACITY_KEY, 100);
    }

    /**
     * Whether the metadata store keeps the S3 objects' etags.
     */
    public static boolean isEtagVerificationEnabled(Configuration conf) {
        return conf.getBoolean(METADATA_ETAG_VERIFICATION_KEY, true);
    }

    /**
     * @return how long a deleted entry stays in the metadata store, in seconds
     */
    public static long getDeleteTTLExpirationLength(Configuration conf) {
        return conf.getLong(METADATA_DELETE_TTL_EXPIRATION_SECONDS_KEY, 86400);
    }
}
