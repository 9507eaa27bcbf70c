/*
 * Stores entities as items of one DynamoDB table and versions them optimistically through a
 * numeric counter attribute. Create writes counter 1 only when no item holds a counter yet; update
 * and the entity delete require the item to still hold the counter the entity was read with.
 * Single items go through PutItem, GetItem and DeleteItem, while bulk creates and key deletes go
 * through batchWrite. Dump and list return lazy iterables that paged builds over Scan and Query
 * pages. Every call asks DynamoDB for its consumed capacity and hands it to consume, which blocks
 * on the matching rate limiter. toItem and toEntity map between entities and item attribute maps.
 */
package com.amazon.ws.emr.hadoop.fs.dynamodb.impl;

import static com.amazon.ws.emr.hadoop.fs.dynamodb.impl.Constants.COUNTER_ATTR_NAME;
import static com.amazon.ws.emr.hadoop.fs.dynamodb.impl.Constants.DELETION_TTL_ATTR_NAME;
import static com.amazon.ws.emr.hadoop.fs.dynamodb.impl.Constants.ETAG_ATTR_NAME;
import static com.amazon.ws.emr.hadoop.fs.dynamodb.impl.Constants.HASH_KEY_NAME;
import static com.amazon.ws.emr.hadoop.fs.dynamodb.impl.Constants.LAST_MODIFIED_ATTR_NAME;
import static com.amazon.ws.emr.hadoop.fs.dynamodb.impl.Constants.NO_CONSUMPTION_LIMIT;
import static com.amazon.ws.emr.hadoop.fs.dynamodb.impl.Constants.PAYLOAD_ATTR_NAME;
import static com.amazon.ws.emr.hadoop.fs.dynamodb.impl.Constants.RANGE_KEY_NAME;

import com.amazon.ws.emr.hadoop.fs.dynamodb.Condition;
import com.amazon.ws.emr.hadoop.fs.dynamodb.Entity;
import com.amazon.ws.emr.hadoop.fs.dynamodb.EntityStore;
import com.amazon.ws.emr.hadoop.fs.dynamodb.ItemKey;
import com.amazon.ws.emr.hadoop.fs.dynamodb.ItemKeyCondition;
import com.amazon.ws.emr.hadoop.fs.dynamodb.impl.exception.EntityStoreException;
import com.amazon.ws.emr.hadoop.fs.dynamodb.impl.exception.EntityStoreExceptionCode;
import com.amazonaws.AmazonClientException;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemResult;
import com.amazonaws.services.dynamodbv2.model.ConditionalCheckFailedException;
import com.amazonaws.services.dynamodbv2.model.ConsumedCapacity;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.DeleteItemRequest;
import com.amazonaws.services.dynamodbv2.model.DeleteRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemResult;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughputDescription;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.PutRequest;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.amazonaws.services.dynamodbv2.model.ReturnConsumedCapacity;
import com.amazonaws.services.dynamodbv2.model.ScalarAttributeType;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;
import com.amazonaws.services.dynamodbv2.model.TableDescription;
import com.amazonaws.services.dynamodbv2.model.UpdateTableRequest;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;
import com.amazonaws.services.dynamodbv2.util.TableUtils;
import com.amazonaws.util.BinaryUtils;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.RateLimiter;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link EntityStore} over a DynamoDB table keyed by {@code hashKey} and {@code rangeKey}. Each
 * write of an entity stores a new {@code counter}; updates and deletes of an entity only succeed
 * while the item still holds the counter the entity was read with. Reads are consistent reads.
 *
 * <p>Read and write consumption limits (capacity units per second, {@link
 * Constants#NO_CONSUMPTION_LIMIT} for none) throttle this store's own calls.</p>
 */
public class NativeDynamoDBEntityStore implements EntityStore<Entity> {
    /** Most writes one BatchWriteItem call takes. */
    private static final int BATCH_SIZE = 25;
    /** "counter" is a reserved word in DynamoDB expressions, so they name it "#counter". */
    private static final Map<String, String> COUNTER_NAME = Collections.singletonMap("#counter", COUNTER_ATTR_NAME);
    /**
     * Condition used by update and by the entity delete: the stored counter must still equal the
     * :counter value that counterValue fills with the entity's counter.
     */
    private static final String COUNTER_MATCHES = "#counter = :counter";
    /**
     * Bounds for waitUntilActive: give up after ten minutes, polling the table status once a
     * second.
     */
    private static final int WAIT_TIMEOUT_MS = 10 * 60 * 1000;
    private static final int WAIT_INTERVAL_MS = 1000;

    private final AmazonDynamoDB client;
    /**
     * Capacity units per second this store may consume; a value of zero or below means the
     * constructor builds no limiter for it.
     */
    private final long readCapacityLimit;
    private final long writeCapacityLimit;
    /**
     * Null when the matching limit is not positive; consume then skips throttling for that kind of
     * call.
     */
    private final RateLimiter readLimiter;
    private final RateLimiter writeLimiter;
    private String tableName;
    private boolean autoCreateTable;
    private boolean etagVerification;
    /**
     * Used when initialize creates a table and by updateProvisionedThroughput; initialize then
     * overwrites them with the table's actual provisioned values.
     */
    private long readCapacityUnits;
    private long writeCapacityUnits;

    public NativeDynamoDBEntityStore(AmazonDynamoDB client) {
        this(client, NO_CONSUMPTION_LIMIT, NO_CONSUMPTION_LIMIT);
    }

    public NativeDynamoDBEntityStore(AmazonDynamoDB client, long readCapacityLimit, long writeCapacityLimit) {
        this.client = client;
        this.readCapacityLimit = readCapacityLimit;
        this.writeCapacityLimit = writeCapacityLimit;
        // RateLimiter.create takes permits per second, so a limit of 100 lets consume acquire
        // about 100 capacity units each second.
        this.readLimiter = readCapacityLimit > 0 ? RateLimiter.create(readCapacityLimit) : null;
        this.writeLimiter = writeCapacityLimit > 0 ? RateLimiter.create(writeCapacityLimit) : null;
    }

    public NativeDynamoDBEntityStore withTableName(String tableName) {
        this.tableName = tableName;
        return this;
    }

    /**
     * @param autoCreateTable whether {@link #initialize()} creates the table when it is missing
     */
    public NativeDynamoDBEntityStore withAutoCreateTable(boolean autoCreateTable) {
        this.autoCreateTable = autoCreateTable;
        return this;
    }

    /**
     * @param etagVerification whether entities' etags are stored and read back
     */
    public NativeDynamoDBEntityStore withEtagVerification(boolean etagVerification) {
        this.etagVerification = etagVerification;
        return this;
    }

    /**
     * Creates the table (with the read and write capacity units set here) if it is missing and
     * auto-create is on, waits until it is active, then takes its provisioned capacities.
     *
     * @throws com.amazonaws.services.dynamodbv2.model.ResourceNotFoundException if the table does
     *         not exist and auto-create is off
     */
    public void initialize() {
        // createTableIfNotExists leaves an existing table as it is, so the capacity units here
        // only matter for a new table; the string hash and range key schema matches what toKey
        // writes.
        if (autoCreateTable) {
            TableUtils.createTableIfNotExists(client, new CreateTableRequest()
                    .withTableName(tableName)
                    .withKeySchema(new KeySchemaElement(HASH_KEY_NAME, KeyType.HASH),
                            new KeySchemaElement(RANGE_KEY_NAME, KeyType.RANGE))
                    .withAttributeDefinitions(new AttributeDefinition(HASH_KEY_NAME, ScalarAttributeType.S),
                            new AttributeDefinition(RANGE_KEY_NAME, ScalarAttributeType.S))
                    .withProvisionedThroughput(new ProvisionedThroughput(readCapacityUnits, writeCapacityUnits)));
            // A newly created table cannot take reads or writes until it is active.
            waitUntilActive();
        }
        // Runs whether or not the table was created here, so the capacity fields end up holding
        // the table's real throughput rather than the values set beforehand.
        ProvisionedThroughputDescription throughput = getTableDescription().getProvisionedThroughput();
        readCapacityUnits = throughput.getReadCapacityUnits();
        writeCapacityUnits = throughput.getWriteCapacityUnits();
    }

    /**
     * Sets the table's provisioned throughput to the read and write capacity units set here, if
     * they differ from it, and waits until the table is active again.
     */
    public void updateProvisionedThroughput() {
        ProvisionedThroughputDescription current = getTableDescription().getProvisionedThroughput();
        // UpdateTable is called only when at least one value differs, so an unchanged setting
        // costs neither an update nor a wait.
        if (current.getReadCapacityUnits() != readCapacityUnits
                || current.getWriteCapacityUnits() != writeCapacityUnits) {
            client.updateTable(new UpdateTableRequest().withTableName(tableName)
                    .withProvisionedThroughput(new ProvisionedThroughput(readCapacityUnits, writeCapacityUnits)));
            // The method returns only once the table is active again after the throughput change.
            waitUntilActive();
        }
    }

    private void waitUntilActive() {
        try {
            TableUtils.waitUntilActive(client, tableName, WAIT_TIMEOUT_MS, WAIT_INTERVAL_MS);
        } catch (InterruptedException e) {
            // The flag is cleared when InterruptedException is thrown, so it is set again before
            // the interruption becomes an unchecked EntityStoreException.
            Thread.currentThread().interrupt();
            throw new EntityStoreException("Interrupted waiting for table " + tableName,
                    EntityStoreExceptionCode.NONE, e);
        }
    }

    public TableDescription getTableDescription() {
        // One DescribeTable call each time; nothing is cached.
        return client.describeTable(tableName).getTable();
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    public long getReadCapacityUnits() {
        return readCapacityUnits;
    }

    public void setReadCapacityUnits(long readCapacityUnits) {
        this.readCapacityUnits = readCapacityUnits;
    }

    public long getWriteCapacityUnits() {
        return writeCapacityUnits;
    }

    public void setWriteCapacityUnits(long writeCapacityUnits) {
        this.writeCapacityUnits = writeCapacityUnits;
    }

    public long getReadCapacityLimit() {
        return readCapacityLimit;
    }

    public long getWriteCapacityLimit() {
        return writeCapacityLimit;
    }

    @Override
    public void create(Entity entity) throws EntityStoreException {
        // Counter 1 marks a first version, and the condition fails if any item with this key
        // already holds a counter, giving ALREADY_EXISTS. The values map is null because the
        // condition needs only the #counter name.
        write(entity, 1, "attribute_not_exists(#counter)", null,
                EntityStoreExceptionCode.ALREADY_EXISTS);
    }

    @Override
    public void update(Entity entity) throws EntityStoreException {
        // Example: an entity read at counter 3 is put with counter 4 only if the stored item still
        // has counter 3. If another writer got there first, the check fails with STALE_ENTITY and
        // the entity keeps counter 3.
        write(entity, entity.getCounter() + 1, COUNTER_MATCHES, counterValue(entity),
                EntityStoreExceptionCode.STALE_ENTITY);
    }

    /**
     * Puts the entity at the given counter if the condition holds, else fails with the code.
     */
    private void write(Entity entity, long counter, String condition, Map<String, AttributeValue> values,
                       EntityStoreExceptionCode code) {
        // Taken once, so the stored last-modified attribute and the entity's lastModified are the
        // same value.
        long now = System.currentTimeMillis();
        PutItemRequest request = new PutItemRequest()
                .withTableName(tableName)
                .withItem(toItem(entity, counter, now))
                .withConditionExpression(condition)
                .withExpressionAttributeNames(COUNTER_NAME)
                .withExpressionAttributeValues(values)
                .withReturnConsumedCapacity(ReturnConsumedCapacity.TOTAL);
        try {
            // The consumed write capacity is paid to the limiter after the put returns, so
            // throttling delays the next call rather than this one.
            consume(writeLimiter, client.putItem(request).getConsumedCapacity());
        } catch (ConditionalCheckFailedException e) {
            // This catch comes first because ConditionalCheckFailedException is a subclass of
            // AmazonClientException; a refused condition thus carries the caller's code rather
            // than AMAZON_CLIENT_EXCEPTION.
            throw new EntityStoreException("Entity " + entity.getItemKey() + " not written: " + code, code, e);
        } catch (AmazonClientException e) {
            throw clientException(entity.getItemKey(), e);
        }
        // Set only after a successful put, so a failed write leaves the entity's counter and
        // lastModified as they were.
        entity.setCounter(counter);
        entity.setLastModified(now);
    }

    /**
     * Puts all entities, replacing any existing item with the same key.
     */
    @Override
    public void create(Collection<Entity> entities) throws EntityStoreException {
        // One timestamp for the whole collection, shared by every item and entity.
        long now = System.currentTimeMillis();
        List<WriteRequest> writes = new ArrayList<>();
        for (Entity entity : entities) {
            // No condition is attached, so counter 1 is written even over an item that is at a
            // higher counter.
            writes.add(new WriteRequest(new PutRequest(toItem(entity, 1, now))));
        }
        // Entities get counter 1 only after every batch succeeded; if a later batch throws, none
        // of them is updated, though earlier batches are already stored.
        batchWrite(writes);
        for (Entity entity : entities) {
            entity.setCounter(1);
            entity.setLastModified(now);
        }
    }

    @Override
    public Entity retrieve(ItemKey itemKey) {
        // Consistent read, so a get right after a write sees it and the counter that update and
        // delete rely on is current.
        GetItemResult result = client.getItem(new GetItemRequest()
                .withTableName(tableName)
                .withKey(toKey(itemKey))
                .withConsistentRead(true)
                .withReturnConsumedCapacity(ReturnConsumedCapacity.TOTAL));
        consume(readLimiter, result.getConsumedCapacity());
        // A missing item yields null rather than an exception.
        return result.getItem() == null ? null : toEntity(result.getItem());
    }

    @Override
    public void delete(Entity entity) throws EntityStoreException {
        // Conditional on the entity's counter, so deleting after another writer's update fails
        // with STALE_ENTITY.
        delete(entity.getItemKey(), COUNTER_MATCHES, counterValue(entity));
    }

    /**
     * Deletes the item with the key, whatever its counter; a missing item is no error.
     */
    @Override
    public void delete(ItemKey itemKey) throws EntityStoreException {
        delete(itemKey, null, null);
    }

    private void delete(ItemKey itemKey, String condition, Map<String, AttributeValue> values) {
        try {
            // Attribute names are sent only together with a condition, because an unconditional
            // delete has no expression to use them.
            consume(writeLimiter, client.deleteItem(new DeleteItemRequest()
                    .withTableName(tableName)
                    .withKey(toKey(itemKey))
                    .withConditionExpression(condition)
                    .withExpressionAttributeNames(condition == null ? null : COUNTER_NAME)
                    .withExpressionAttributeValues(values)
                    .withReturnConsumedCapacity(ReturnConsumedCapacity.TOTAL)).getConsumedCapacity());
        } catch (ConditionalCheckFailedException e) {
            // Only the conditional delete can reach this, since the unconditional one sends no
            // condition.
            throw new EntityStoreException("Entity " + itemKey + " is stale", EntityStoreExceptionCode.STALE_ENTITY, e);
        } catch (AmazonClientException e) {
            throw clientException(itemKey, e);
        }
    }

    @Override
    public void delete(Collection<ItemKey> itemKeys) throws EntityStoreException {
        // Deletes in a batch carry no counter condition.
        List<WriteRequest> writes = new ArrayList<>();
        for (ItemKey itemKey : itemKeys) {
            writes.add(new WriteRequest(new DeleteRequest(toKey(itemKey))));
        }
        batchWrite(writes);
    }

    /**
     * Writes in batches of {@link #BATCH_SIZE}, sending again what DynamoDB left unprocessed.
     */
    private void batchWrite(List<WriteRequest> writes) {
        // Lists.partition cuts, for example, 60 writes into batches of 25, 25 and 10; an empty
        // collection yields no batch and no call.
        for (List<WriteRequest> batch : Lists.partition(writes, BATCH_SIZE)) {
            // Each batch starts out as the unprocessed map, so the loop below treats the first
            // send and every resend alike.
            Map<String, List<WriteRequest>> unprocessed = Collections.singletonMap(tableName, batch);
            try {
                // Repeats until DynamoDB reports nothing unprocessed; items left over by one call
                // are sent again in the next, with the write limiter as the only delay between
                // them.
                while (!unprocessed.isEmpty()) {
                    BatchWriteItemResult result = client.batchWriteItem(new BatchWriteItemRequest(unprocessed)
                            .withReturnConsumedCapacity(ReturnConsumedCapacity.TOTAL));
                    // Each consumed-capacity entry in the result is paid to the write limiter;
                    // consume ignores null entries.
                    for (ConsumedCapacity capacity : result.getConsumedCapacity()) {
                        consume(writeLimiter, capacity);
                    }
                    // An empty map here means every write in the batch was applied, which ends the
                    // loop.
                    unprocessed = result.getUnprocessedItems();
                }
            } catch (AmazonClientException e) {
                // A batch has no single key to name, so the message names none.
                throw clientException(null, e);
            }
        }
    }

    @Override
    public Iterable<Entity> dump() throws EntityStoreException {
        // Full-table scan, read page by page only as the iterable is consumed.
        return scan(new ScanRequest(tableName));
    }

    /**
     * Scans for the entities whose hash key (and range key, when the condition has one) equals or
     * begins with the condition's.
     */
    @Override
    public Iterable<Entity> dump(ItemKeyCondition condition) throws EntityStoreException {
        ItemKey itemKey = condition.getItemKey();
        // The same operator applies to both keys. Example: BEGINS_WITH on key ("a", "b") filters
        // with begins_with on the hash key against :hash = "a" AND begins_with on the range key
        // against :range = "b"; any other condition uses = instead.
        String format = condition.getCondition() == Condition.BEGINS_WITH ? "begins_with(%s, %s)" : "%s = %s";
        Map<String, AttributeValue> values = new HashMap<>();
        values.put(":hash", new AttributeValue(itemKey.getHashKey()));
        String filter = String.format(format, HASH_KEY_NAME, ":hash");
        if (itemKey.getRangeKey() != null) {
            values.put(":range", new AttributeValue(itemKey.getRangeKey()));
            // Without a range key only the hash key is tested, so every range key under a matching
            // hash key passes.
            filter += " AND " + String.format(format, RANGE_KEY_NAME, ":range");
        }
        // A scan filter is applied after items are read, so capacity is consumed for every item
        // scanned and a page may come back empty.
        return scan(new ScanRequest(tableName).withFilterExpression(filter).withExpressionAttributeValues(values));
    }

    /**
     * Lists the entities with the item key's hash key, in range key order; with a range key, only
     * those whose range key begins with it.
     */
    @Override
    public Iterable<Entity> list(ItemKey itemKey) {
        Map<String, AttributeValue> values = new HashMap<>();
        values.put(":hash", new AttributeValue(itemKey.getHashKey()));
        // A key condition must test the hash key for equality; begins_with is allowed only on the
        // range key.
        String keyCondition = HASH_KEY_NAME + " = :hash";
        if (itemKey.getRangeKey() != null) {
            values.put(":range", new AttributeValue(itemKey.getRangeKey()));
            keyCondition += " AND begins_with(" + RANGE_KEY_NAME + ", :range)";
        }
        // Query returns the hash key's items in ascending range key order.
        return query(new QueryRequest(tableName).withKeyConditionExpression(keyCondition)
                .withExpressionAttributeValues(values));
    }

    @Override
    public Iterable<Entity> list(final ItemKey fromItemKey, final boolean fromInclusive,
                                 final ItemKey toItemKey, final boolean toInclusive) {
        Map<String, AttributeValue> values = new HashMap<>();
        // Both bounds are read under fromItemKey's hash key; toItemKey's hash key does not enter
        // the query.
        values.put(":hash", new AttributeValue(fromItemKey.getHashKey()));
        values.put(":from", new AttributeValue(fromItemKey.getRangeKey()));
        values.put(":to", new AttributeValue(toItemKey.getRangeKey()));
        // BETWEEN includes both ends, so exclusive bounds are left to the filter below.
        Iterable<Entity> range = query(new QueryRequest(tableName)
                .withKeyConditionExpression(HASH_KEY_NAME + " = :hash AND " + RANGE_KEY_NAME + " BETWEEN :from AND :to")
                .withExpressionAttributeValues(values));
        // Example: from (h, a) exclusive to (h, c) inclusive; the query returns range keys a, b
        // and c, and the filter drops a, leaving b and c. Iterables.filter tests each entity
        // lazily as it is read.
        return Iterables.filter(range, entity ->
                (fromInclusive || !entity.getItemKey().equals(fromItemKey))
                        && (toInclusive || !entity.getItemKey().equals(toItemKey)));
    }

    private Iterable<Entity> query(QueryRequest request) {
        return paged(startKey -> {
            // The stored request is cloned for every page, so each page and each new iterator sets
            // its own start key while the shared request keeps none.
            QueryResult result = client.query(request.clone().withExclusiveStartKey(startKey)
                    .withConsistentRead(true).withReturnConsumedCapacity(ReturnConsumedCapacity.TOTAL));
            consume(readLimiter, result.getConsumedCapacity());
            return new Page(result.getItems(), result.getLastEvaluatedKey());
        });
    }

    private Iterable<Entity> scan(ScanRequest request) {
        return paged(startKey -> {
            // Same paging as query, but a scan covers the whole table in no key order.
            ScanResult result = client.scan(request.clone().withExclusiveStartKey(startKey)
                    .withConsistentRead(true).withReturnConsumedCapacity(ReturnConsumedCapacity.TOTAL));
            consume(readLimiter, result.getConsumedCapacity());
            return new Page(result.getItems(), result.getLastEvaluatedKey());
        });
    }

    /** One page of a query or scan: its items and the key to go on from, null after the last. */
    private static final class Page {
        final List<Map<String, AttributeValue>> items;
        final Map<String, AttributeValue> lastEvaluatedKey;

        Page(List<Map<String, AttributeValue>> items, Map<String, AttributeValue> lastEvaluatedKey) {
            this.items = items;
            this.lastEvaluatedKey = lastEvaluatedKey;
        }
    }

    /**
     * Reads one page starting after the given key, or from the beginning when the key is null.
     */
    private interface PageReader {
        Page read(Map<String, AttributeValue> startKey);
    }

    /**
     * Entities of all pages, each page read when the one before is used up. A page may be empty
     * (a scan filter can reject all its items) and still not be the last.
     */
    private Iterable<Entity> paged(PageReader reader) {
        // Every iterator() call builds a fresh iterator that starts again from the first page, so
        // the iterable can be walked more than once, each time reading from DynamoDB anew.
        return () -> new AbstractIterator<Entity>() {
            private final Deque<Map<String, AttributeValue>> items = new ArrayDeque<>();
            private Map<String, AttributeValue> startKey;
            private boolean lastPageRead;

            @Override
            protected Entity computeNext() {
                // A loop rather than an if: an empty page that is not the last must be passed over
                // to the next page.
                while (items.isEmpty() && !lastPageRead) {
                    Page page = reader.read(startKey);
                    items.addAll(page.items);
                    startKey = page.lastEvaluatedKey;
                    // A missing last evaluated key means DynamoDB has nothing more; an empty map
                    // is treated the same way.
                    lastPageRead = startKey == null || startKey.isEmpty();
                }
                // Items become entities one at a time as they are taken, not when their page is
                // read.
                return items.isEmpty() ? endOfData() : toEntity(items.poll());
            }
        };
    }

    private static void consume(RateLimiter limiter, ConsumedCapacity capacity) {
        // Without a limiter, or when DynamoDB reports no capacity, nothing is acquired.
        if (limiter != null && capacity != null && capacity.getCapacityUnits() != null) {
            // Rounds up to whole permits, at least one: 0.5 units acquires 1, and 2.5 units
            // acquires 3.
            limiter.acquire(Math.max(1, (int) Math.ceil(capacity.getCapacityUnits())));
        }
    }

    private static EntityStoreException clientException(ItemKey itemKey, AmazonClientException e) {
        // Every SDK failure maps to AMAZON_CLIENT_EXCEPTION, with the SDK exception kept as the
        // cause.
        return new EntityStoreException("Entity store call failed" + (itemKey == null ? "" : " for " + itemKey),
                EntityStoreExceptionCode.AMAZON_CLIENT_EXCEPTION, e);
    }

    private static Map<String, AttributeValue> counterValue(Entity entity) {
        // Number attribute holding the entity's counter as a decimal string, bound to :counter in
        // COUNTER_MATCHES.
        return Collections.singletonMap(":counter", new AttributeValue().withN(Long.toString(entity.getCounter())));
    }

    private static Map<String, AttributeValue> toKey(ItemKey itemKey) {
        // A mutable HashMap, because toItem adds the other attributes to the key map it gets back.
        Map<String, AttributeValue> key = new HashMap<>();
        key.put(HASH_KEY_NAME, new AttributeValue(itemKey.getHashKey()));
        key.put(RANGE_KEY_NAME, new AttributeValue(itemKey.getRangeKey()));
        return key;
    }

    private Map<String, AttributeValue> toItem(Entity entity, long counter, long lastModified) {
        Map<String, AttributeValue> item = toKey(entity.getItemKey());
        item.put(COUNTER_ATTR_NAME, new AttributeValue().withN(Long.toString(counter)));
        item.put(LAST_MODIFIED_ATTR_NAME, new AttributeValue().withN(Long.toString(lastModified)));
        // Payload stored as binary; ByteBuffer.wrap shares the entity's array rather than copying
        // it.
        item.put(PAYLOAD_ATTR_NAME, new AttributeValue().withB(ByteBuffer.wrap(entity.getPayload())));
        // The etag attribute is written only with verification on and an etag present; otherwise
        // the item has none.
        if (etagVerification && entity.getEtag() != null) {
            item.put(ETAG_ATTR_NAME, new AttributeValue(entity.getEtag()));
        }
        // The TTL is written as a number attribute only when the entity has one.
        if (entity.getDeletionTTL() != null) {
            item.put(DELETION_TTL_ATTR_NAME, new AttributeValue().withN(entity.getDeletionTTL().toString()));
        }
        return item;
    }

    private Entity toEntity(Map<String, AttributeValue> item) {
        // Expects the key, payload, counter and last-modified attributes that toItem always
        // writes; copyAllBytesFrom copies the stored bytes into a new array.
        Entity entity = new Entity(new ItemKey(item.get(HASH_KEY_NAME).getS(), item.get(RANGE_KEY_NAME).getS()),
                BinaryUtils.copyAllBytesFrom(item.get(PAYLOAD_ATTR_NAME).getB()));
        entity.setCounter(Long.parseLong(item.get(COUNTER_ATTR_NAME).getN()));
        entity.setLastModified(Long.parseLong(item.get(LAST_MODIFIED_ATTR_NAME).getN()));
        // With verification off, any stored etag is ignored and the entity's etag stays null.
        if (etagVerification && item.containsKey(ETAG_ATTR_NAME)) {
            entity.withEtag(item.get(ETAG_ATTR_NAME).getS());
        }
        if (item.containsKey(DELETION_TTL_ATTR_NAME)) {
            entity.setDeletionTTL(Long.valueOf(item.get(DELETION_TTL_ATTR_NAME).getN()));
        }
        return entity;
    }

    /**
     * Does nothing; the DynamoDB client passed in stays open.
     */
    @Override
    public void close() {
    }
}
