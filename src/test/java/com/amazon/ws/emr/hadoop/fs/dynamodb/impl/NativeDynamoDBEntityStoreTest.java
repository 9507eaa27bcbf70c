/*
 * Exercises NativeDynamoDBEntityStore against the DynamoDB endpoint configured in emrfs-site.xml.
 * One table, created before all tests and deleted after them, is shared, so each test writes under
 * its own hash-key prefix (/rules, /pages, /batch) to keep counts apart. The table-lifecycle test
 * makes and destroys a table of its own. Coverage spans conditional create, update and delete,
 * paging through list and dump, and batch writes. It also covers describing, resizing, listing and
 * destroying tables through NativeDynamoDBEntityStoreManager.
 */
package com.amazon.ws.emr.hadoop.fs.dynamodb.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.ws.emr.hadoop.fs.dynamodb.Condition;
import com.amazon.ws.emr.hadoop.fs.dynamodb.Entity;
import com.amazon.ws.emr.hadoop.fs.dynamodb.EntityStore;
import com.amazon.ws.emr.hadoop.fs.dynamodb.ItemKey;
import com.amazon.ws.emr.hadoop.fs.dynamodb.ItemKeyCondition;
import com.amazon.ws.emr.hadoop.fs.dynamodb.impl.exception.EntityStoreException;
import com.amazon.ws.emr.hadoop.fs.dynamodb.impl.exception.EntityStoreExceptionCode;
import com.amazon.ws.emr.hadoop.fs.util.AWSEndpointUtils;
import com.amazon.ws.emr.hadoop.fs.util.AWSRegionUtils;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.dynamodbv2.model.ResourceNotFoundException;
import com.amazonaws.services.dynamodbv2.model.TableDescription;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.apache.hadoop.conf.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs against the DynamoDB stand-in named in emrfs-site.xml. */
public class NativeDynamoDBEntityStoreTest {
    /**
     * Both are set once in createTable and read by every test and by deleteTable.
     */
    private static AmazonDynamoDB client;
    private static NativeDynamoDBEntityStore store;

    /** A client for the DynamoDB endpoint of the stand-ins' settings. */
    public static AmazonDynamoDB newClient(Configuration conf) {
        // The endpoint and region come from AWSEndpointUtils and AWSRegionUtils applied to conf.
        // Credentials come from fs.s3.awsAccessKeyId and fs.s3.awsSecretAccessKey.
        return AmazonDynamoDBClientBuilder.standard()
                .withEndpointConfiguration(new EndpointConfiguration(
                        AWSEndpointUtils.getEndpoint("dynamodb", conf), AWSRegionUtils.getRegion(conf).getName()))
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(
                        conf.get("fs.s3.awsAccessKeyId"), conf.get("fs.s3.awsSecretAccessKey"))))
                .build();
    }

    /** A new table, made as emrfs create-metadata makes it. */
    public static NativeDynamoDBEntityStore newTable(AmazonDynamoDB client, long read, long write) {
        // A random UUID in the name keeps tables of different runs apart. Autocreate lets
        // initialize create the table when it is missing. Etag verification makes retrieve return
        // the etag given on create.
        NativeDynamoDBEntityStore created = new NativeDynamoDBEntityStore(client)
                .withAutoCreateTable(true)
                .withTableName("test-" + UUID.randomUUID())
                .withEtagVerification(true);
        created.setReadCapacityUnits(read);
        created.setWriteCapacityUnits(write);
        // The capacities are set before initialize so the created table gets them; the lifecycle
        // test reads back 7 and 3 through a second store.
        created.initialize();
        return created;
    }

    @BeforeClass
    public static void createTable() {
        Configuration conf = new Configuration(false);
        conf.addResource("emrfs-site.xml");
        client = newClient(conf);
        store = newTable(client, 50, 50);
    }

    @AfterClass
    public static void deleteTable() {
        client.deleteTable(store.getTableName());
    }

    private static Entity entity(String hashKey, String rangeKey, int payloadSize) {
        return new Entity(new ItemKey(hashKey, rangeKey), new byte[payloadSize]);
    }

    /**
     * The AssertionError from fail is not an EntityStoreException, so a write that succeeds fails
     * the test rather than being swallowed by the catch.
     */
    private static void assertFails(EntityStoreExceptionCode code, Runnable write) {
        try {
            write.run();
            fail("expected " + code);
        } catch (EntityStoreException e) {
            assertEquals(code, e.getEntityStoreExceptionCode());
        }
    }

    @Test
    public void createUpdateAndDeleteCheckTheCounter() {
        // A second create on the same key is refused with ALREADY_EXISTS instead of overwriting.
        Entity created = entity("/rules", "a", 3).withEtag("etag-1");
        store.create(created);
        assertFails(EntityStoreExceptionCode.ALREADY_EXISTS, () -> store.create(entity("/rules", "a", 1)));

        Entity mine = store.retrieve(created.getItemKey());
        // Two copies of one item. Theirs makes two updates in a row, after which mine, retrieved
        // before them, is refused as STALE_ENTITY for both update and delete. The stored payload
        // stays 8.
        Entity theirs = store.retrieve(created.getItemKey());
        assertEquals("etag-1", mine.getEtag());
        store.update(theirs.withPayload(new byte[] {7}));
        store.update(theirs.withPayload(new byte[] {8}));
        assertFails(EntityStoreExceptionCode.STALE_ENTITY, () -> store.update(mine.withPayload(new byte[] {9})));
        assertFails(EntityStoreExceptionCode.STALE_ENTITY, () -> store.delete(mine));
        assertEquals(8, store.retrieve(created.getItemKey()).getPayload()[0]);

        // Once the item is gone, retrieve returns null and an update through theirs is also
        // refused as STALE_ENTITY.
        store.delete(theirs);
        assertNull(store.retrieve(created.getItemKey()));
        assertFails(EntityStoreExceptionCode.STALE_ENTITY, () -> store.update(theirs));
    }

    @Test
    public void listAndDumpFollowPages() {
        // Six 300 KB payloads make more than one 1 MB page of a query or scan.
        for (int i = 0; i < 6; i++) {
            // Each pass adds a 300,000-byte item under /pages/dir and a 10-byte item under its own
            // hash key /pages/otherN. With "x" this gives 7 items under /pages/dir and 13 under
            // /pages/ in all.
            store.create(entity("/pages/dir", "f" + i, 300_000));
            store.create(entity("/pages/other" + i, "g", 10));
        }
        store.create(entity("/pages/dir", "x", 300_000));

        List<String> listed = new ArrayList<>();
        for (Entity e : store.list(new ItemKey("/pages/dir"))) {
            listed.add(e.getItemKey().getRangeKey());
        }
        // The listing follows every page and returns range keys in range-key order.
        assertEquals(List.of("f0", "f1", "f2", "f3", "f4", "f5", "x"), listed);
        // Given a range key, list returns only range keys beginning with it: "f" matches f0 to f5
        // but not x, so 6.
        assertEquals(6, count(store.list(new ItemKey("/pages/dir", "f"))));

        // dump crosses hash keys. BEGINS_WITH "/pages/" counts 7 + 6 = 13, "/pages/other" counts
        // only the six small items, and EQUALS on ("/pages/dir", "x") counts one.
        assertEquals(13, count(store.dump(new ItemKeyCondition(new ItemKey("/pages/"), Condition.BEGINS_WITH))));
        assertEquals(6, count(store.dump(new ItemKeyCondition(new ItemKey("/pages/other"), Condition.BEGINS_WITH))));
        assertEquals(1, count(store.dump(new ItemKeyCondition(new ItemKey("/pages/dir", "x"), Condition.EQUALS))));
    }

    @Test
    public void batchCreateReplacesAndBatchDeleteRemoves() {
        // k0 exists before the batch, with a 1-byte payload.
        store.create(entity("/batch", "k0", 1));
        List<Entity> entities = new ArrayList<>();
        List<ItemKey> keys = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            entities.add(entity("/batch", "k" + i, 2));
            keys.add(new ItemKey("/batch", "k" + i));
        }
        // Unlike single create, batch create does not refuse an existing key: k0 is replaced by
        // its 2-byte version. The 30 items also exceed the 25 DynamoDB takes in one BatchWriteItem
        // call.
        store.create(entities);
        assertEquals(2, store.retrieve(new ItemKey("/batch", "k0")).getPayload().length);
        assertEquals(30, count(store.list(new ItemKey("/batch"))));

        store.delete(keys);
        assertEquals(0, count(store.list(new ItemKey("/batch"))));
    }

    @Test
    public void tableIsCreatedDescribedResizedListedAndDestroyed() throws InterruptedException {
        // 7 and 3 become the provisioned read and write units of the new table.
        NativeDynamoDBEntityStore created = newTable(client, 7, 3);
        String name = created.getTableName();
        // The constructor's two numbers are read and write consumption limits, held apart from
        // provisioned capacity. Without autocreate, initialize opens the existing table and takes
        // its capacities.
        NativeDynamoDBEntityStore opened = new NativeDynamoDBEntityStore(client, 20, Constants.NO_CONSUMPTION_LIMIT)
                .withAutoCreateTable(false)
                .withTableName(name)
                .withEtagVerification(false);
        opened.initialize();
        assertEquals(7, opened.getReadCapacityUnits());
        assertEquals(3, opened.getWriteCapacityUnits());
        assertEquals(20, opened.getReadCapacityLimit());
        assertEquals(Constants.NO_CONSUMPTION_LIMIT, opened.getWriteCapacityLimit());

        opened.create(new Entity(new ItemKey("/t", "a"), new byte[] {1}).withEtag("e"));
        // With etag verification off, the etag given on create does not come back, so retrieve
        // reports null.
        assertNull(opened.retrieve(new ItemKey("/t", "a")).getEtag());

        // Only write units change: the description afterwards keeps read at 7, shows 9 for write
        // and reports the table ACTIVE.
        opened.setWriteCapacityUnits(9);
        opened.updateProvisionedThroughput();
        TableDescription description = opened.getTableDescription();
        assertEquals(7L, (long) description.getProvisionedThroughput().getReadCapacityUnits());
        assertEquals(9L, (long) description.getProvisionedThroughput().getWriteCapacityUnits());
        assertEquals("ACTIVE", description.getTableStatus());

        // describeEntityStores must include the new table's name before destroyEntityStore and
        // exclude it once deletion has finished.
        NativeDynamoDBEntityStoreManager manager = new NativeDynamoDBEntityStoreManager(client, new Configuration(false));
        assertTrue(names(manager.describeEntityStores()).contains(name));
        manager.destroyEntityStore(name);
        // Deletion does not finish at once, so the listing is checked only after DescribeTable
        // reports the table missing.
        waitUntilGone(name);
        assertFalse(names(manager.describeEntityStores()).contains(name));
        try {
            // With autocreate off, initialize on a deleted table throws ResourceNotFoundException
            // instead of creating it.
            opened.initialize();
            fail("missing table opened");
        } catch (ResourceNotFoundException expected) {
            // the command line reports this as a missing metadata store
        }
    }

    /**
     * Polls every 100 ms until describeTable throws ResourceNotFoundException, with no time limit.
     */
    private static void waitUntilGone(String name) throws InterruptedException {
        try {
            while (true) {
                client.describeTable(name);
                Thread.sleep(100);
            }
        } catch (ResourceNotFoundException gone) {
            // deleted
        }
    }

    /**
     * Counting drains the iterable, which for list and dump means fetching every page.
     */
    private static int count(Iterable<Entity> entities) {
        int n = 0;
        for (Entity ignored : entities) {
            n++;
        }
        return n;
    }

    private static List<String> names(Iterable<EntityStore<Entity>> stores) {
        List<String> names = new ArrayList<>();
        for (EntityStore<Entity> s : stores) {
            names.add(s.getTableName());
        }
        return names;
    }
}
