/*
 * Builds NativeDynamoDBEntityStore instances over one shared DynamoDB client and Hadoop
 * configuration, and lists, opens and deletes the tables behind them. describeEntityStores walks
 * every table name page by page and keeps the tables whose key schema equals KEY_SCHEMA.
 * getEntityStore sets capacities from the configuration and then initializes the store, creating
 * its table when asked. Each store built here takes its etag verification setting from the
 * configuration.
 */
package com.amazon.ws.emr.hadoop.fs.dynamodb.impl;

import com.amazon.ws.emr.hadoop.fs.dynamodb.Entity;
import com.amazon.ws.emr.hadoop.fs.dynamodb.EntityStore;
import com.amazon.ws.emr.hadoop.fs.dynamodb.EntityStoreManager;
import com.amazon.ws.emr.hadoop.fs.util.ConfigurationUtils;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
import com.amazonaws.services.dynamodbv2.model.ListTablesRequest;
import com.amazonaws.services.dynamodbv2.model.ListTablesResult;
import org.apache.hadoop.conf.Configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Manages the DynamoDB tables of {@link NativeDynamoDBEntityStore}s: the tables whose key is the
 * entity store's hash and range key. New tables get the configured default capacities.
 */
public class NativeDynamoDBEntityStoreManager implements EntityStoreManager<Entity> {
    /**
     * List.equals compares element by element in order, so a table matches only with the hash key
     * element first and the range key element second.
     */
    private static final List<KeySchemaElement> KEY_SCHEMA = Arrays.asList(
            new KeySchemaElement(Constants.HASH_KEY_NAME, KeyType.HASH),
            new KeySchemaElement(Constants.RANGE_KEY_NAME, KeyType.RANGE));

    private final AmazonDynamoDB client;
    private final Configuration conf;

    public NativeDynamoDBEntityStoreManager(AmazonDynamoDB client, Configuration conf) {
        this.client = client;
        this.conf = conf;
    }

    @Override
    public Collection<EntityStore<Entity>> describeEntityStores() {
        List<EntityStore<Entity>> stores = new ArrayList<>();
        ListTablesResult result = null;
        // The first request has no start name; each later one starts after the previous page's
        // last name, and a null last name ends the loop.
        do {
            result = client.listTables(new ListTablesRequest()
                    .withExclusiveStartTableName(result == null ? null : result.getLastEvaluatedTableName()));
            for (String name : result.getTableNames()) {
                // One DescribeTable call per listed table; tables with any other key schema are
                // left out.
                if (KEY_SCHEMA.equals(client.describeTable(name).getTable().getKeySchema())) {
                    // These stores are built without initialize, so their capacity unit fields
                    // stay at 0.
                    stores.add(newStore(name));
                }
            }
        } while (result.getLastEvaluatedTableName() != null);
        return stores;
    }

    @Override
    public EntityStore<Entity> getEntityStore(String name, boolean create) {
        // With create false, initialize expects the table to already exist.
        NativeDynamoDBEntityStore store = newStore(name).withAutoCreateTable(create);
        // Capacities are set before initialize because a newly created table takes them;
        // initialize then replaces them with the table's actual throughput.
        store.setReadCapacityUnits(ConfigurationUtils.getDefaultReadCapacity(conf));
        store.setWriteCapacityUnits(ConfigurationUtils.getDefaultWriteCapacity(conf));
        store.initialize();
        return store;
    }

    @Override
    public void destroyEntityStore(String name) {
        // Issues DeleteTable and returns without waiting for the table to be gone.
        client.deleteTable(name);
    }

    private NativeDynamoDBEntityStore newStore(String name) {
        // Single-argument constructor, so the store has no read or write consumption limit.
        return new NativeDynamoDBEntityStore(client)
                .withTableName(name)
                .withEtagVerification(ConfigurationUtils.isEtagVerificationEnabled(conf));
    }
}
