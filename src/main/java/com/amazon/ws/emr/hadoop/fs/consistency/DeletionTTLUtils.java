package com.amazon.ws.emr.hadoop.fs.consistency;

import com.amazon.ws.emr.hadoop.fs.EmrFsStore.MetadataFile;
import com.amazon.ws.emr.hadoop.fs.dynamodb.Entity;
import com.amazon.ws.emr.hadoop.fs.dynamodb.EntityStore;
import com.amazon.ws.emr.hadoop.fs.dynamodb.impl.exception.EntityStoreException;
import com.amazon.ws.emr.hadoop.fs.dynamodb.impl.exception.EntityStoreExceptionCode;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * The deletion TTL of metadata entries: an entry marked DELETED carries the time after which
 * DynamoDB may drop it; a live entry carries none.
 */
public final class DeletionTTLUtils {
    private DeletionTTLUtils() {}

    /**
     * Prints each entry whose TTL attribute is missing (a deleted entry) or must not be there (a
     * live entry).
     *
     * @return whether there was any
     */
    public static boolean hasInvalidTTLField(EntityStore<Entity> store) throws InvalidProtocolBufferException {
        boolean invalid = false;
        for (Entity entity : store.dump()) {
            boolean deleted = isDeleted(entity);
            if (deleted == (entity.getDeletionTTL() == null)) {
                System.out.println((deleted ? "Deleted entry without TTL: " : "Live entry with TTL: ")
                        + entity.getItemKey());
                invalid = true;
            }
        }
        return invalid;
    }

    /**
     * Gives each deleted entry without a TTL one that expires the given number of seconds from
     * now. Entries changed meanwhile by others are left to them.
     */
    public static void populateTTL(EntityStore<Entity> store, long ttlExpirationSeconds)
            throws InvalidProtocolBufferException {
        long expiry = System.currentTimeMillis() / 1000 + ttlExpirationSeconds;
        for (Entity entity : store.dump()) {
            if (isDeleted(entity) && entity.getDeletionTTL() == null) {
                entity.setDeletionTTL(expiry);
                try {
                    store.update(entity);
                } catch (EntityStoreException e) {
                    if (e.getEntityStoreExceptionCode() != EntityStoreExceptionCode.STALE_ENTITY) {
                        throw e;
                    }
                }
            }
        }
    }

    private static boolean isDeleted(Entity entity) throws InvalidProtocolBufferException {
        return MetadataFile.parseFrom(entity.getPayload()).getState() == MetadataFile.State.DELETED;
    }
}
