package com.amazon.ws.emr.hadoop.fs.dynamodb.impl;

/**
 * Attribute names used for items in DynamoDB entity store tables, plus the marker for no
 * consumption limit.
 */
public class Constants {
    /**
     * Hash key field name for DynamoDB table
     */
    public static final String HASH_KEY_NAME = "hashKey";

    /**
     * Range key field name for DynamoDB table
     */
    public static final String RANGE_KEY_NAME = "rangeKey";

    /**
     * Counter field name for DynamoDB item
     */
    public static final String COUNTER_ATTR_NAME = "counter";

    /**
     * Last modified attribute for an entity
     */
    public static final String LAST_MODIFIED_ATTR_NAME = "lastModified";

    /**
     * Payload, including all fields of entity
     */
    public static final String PAYLOAD_ATTR_NAME = "payload";

    /**
     * The S3 object's etag, kept when etag verification is on
     */
    public static final String ETAG_ATTR_NAME = "etag";

    /**
     * Time (seconds since the epoch) after which DynamoDB may drop a deleted entry
     */
    public static final String DELETION_TTL_ATTR_NAME = "deletionTTL";

    /**
     * Marker value meaning that no consumption limit is applied.
     */
    public static final long NO_CONSUMPTION_LIMIT = -1;
}
