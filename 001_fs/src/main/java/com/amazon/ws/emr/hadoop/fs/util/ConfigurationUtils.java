package com.amazon.ws.emr.hadoop.fs.util;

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

    private ConfigurationUtils() {}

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
