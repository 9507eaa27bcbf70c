package com.amazon.ws.emr.hadoop.fs.dynamodb;

/**
 * An entry of an {@link EntityStore}: its key, its payload and the object's etag. The store sets
 * the counter (the version the entity was read at, 0 for a new one), the time of the last write
 * and the deletion TTL it read.
 */
public class Entity {
    private final ItemKey itemKey;
    private byte[] payload;
    private String etag;
    private long counter;
    private long lastModified;
    private Long deletionTTL;

    public Entity(ItemKey itemKey) {
        this(itemKey, null);
    }

    public Entity(ItemKey itemKey, byte[] payload) {
        this.itemKey = itemKey;
        this.payload = payload;
    }

    public ItemKey getItemKey() {
        return itemKey;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public Entity withPayload(byte[] payload) {
        this.payload = payload;
        return this;
    }

    public String getEtag() {
        return etag;
    }

    public Entity withEtag(String etag) {
        this.etag = etag;
        return this;
    }

    public long getCounter() {
        return counter;
    }

    public void setCounter(long counter) {
        this.counter = counter;
    }

    /**
     * @return the time of the last write, in milliseconds since the epoch
     */
    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * @return when the store may drop the entry, in seconds since the epoch, or null for never
     */
    public Long getDeletionTTL() {
        return deletionTTL;
    }

    public void setDeletionTTL(Long deletionTTL) {
        this.deletionTTL = deletionTTL;
    }
}
