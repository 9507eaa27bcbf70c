package com.amazon.ws.emr.hadoop.fs.dynamodb.impl.exception;

/**
 * The exception codes provided within an {@link EntityStoreException}
 */
public enum EntityStoreExceptionCode
{
    /**
     * No error code assigned
     */
    NONE,

    /**
     * Entity object already exists
     */
    ALREADY_EXISTS,

    /**
     * Entity object could not be modified as the version is out of date
     */
    STALE_ENTITY,

    /**
     * The table has an invalid role.
     */
    INVALID_TABLE_ROLE,

    /**
     * Amazon Client exception is thrown.
     */
    AMAZON_CLIENT_EXCEPTION
}
