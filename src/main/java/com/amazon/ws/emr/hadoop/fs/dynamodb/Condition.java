package com.amazon.ws.emr.hadoop.fs.dynamodb;

/**
 * Restricted query condition
 */
public enum Condition
{
    /**
     * Queries may be restricted by only these two conditions.
     */
    BEGINS_WITH,

    EQUALS
}
