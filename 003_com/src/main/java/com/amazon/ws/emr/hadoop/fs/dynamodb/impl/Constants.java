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
     * Marker value meaning that no consumption limit is applied.
     */
    public static final long NO_CONSUMPTION_LIMIT = -1;
}
