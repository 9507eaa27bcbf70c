package com.amazon.ws.emr.hadoop.fs.consistency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazon.ws.emr.hadoop.fs.EmrFsStore.MetadataFile;
import com.amazon.ws.emr.hadoop.fs.dynamodb.Entity;
import com.amazon.ws.emr.hadoop.fs.dynamodb.ItemKey;
import com.amazon.ws.emr.hadoop.fs.dynamodb.impl.NativeDynamoDBEntityStore;
import com.amazon.ws.emr.hadoop.fs.dynamodb.impl.NativeDynamoDBEntityStoreTest;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

public class DeletionTTLUtilsTest {

    private static Entity entity(String name, MetadataFile.State state) {
        return new Entity(ItemKeys.toItemKey("bkt", name), MetadataFile.newBuilder()
                .setIsDirectory(false).setState(state).setVersion(1).build().toByteArray());
    }

    @Test
    public void populateGivesDeletedEntriesTheTTLThatValidateAsksFor() throws Exception {
        Configuration conf = new Configuration(false);
        conf.addResource("emrfs-site.xml");
        AmazonDynamoDB client = NativeDynamoDBEntityStoreTest.newClient(conf);
        NativeDynamoDBEntityStore store = NativeDynamoDBEntityStoreTest.newTable(client, 5, 5);
        try {
            store.create(entity("gone", MetadataFile.State.DELETED));
            store.create(entity("live", MetadataFile.State.PUT));
            assertTrue(DeletionTTLUtils.hasInvalidTTLField(store));

            long before = System.currentTimeMillis() / 1000;
            DeletionTTLUtils.populateTTL(store, 3600);
            long ttl = store.retrieve(new ItemKey("/bkt", "gone")).getDeletionTTL();
            assertTrue(ttl >= before + 3600 && ttl <= before + 3601 + 60);
            assertNull(store.retrieve(new ItemKey("/bkt", "live")).getDeletionTTL());
            assertFalse(DeletionTTLUtils.hasInvalidTTLField(store));

            Entity live = store.retrieve(new ItemKey("/bkt", "live"));
            live.setDeletionTTL(ttl);
            store.update(live);
            assertTrue(DeletionTTLUtils.hasInvalidTTLField(store));
        } finally {
            client.deleteTable(store.getTableName());
        }
    }
}
