package com.amazon.ws.emr.hadoop.fs.dynamodb;

import java.util.Objects;

/**
 * The key of an entity: a hash key and a range key, the range key may be null where only the
 * hash key is meant (queries over a whole hash key).
 */
public class ItemKey {
    private final String hashKey;
    private final String rangeKey;

    public ItemKey(String hashKey) {
        this(hashKey, null);
    }

    public ItemKey(String hashKey, String rangeKey) {
        this.hashKey = hashKey;
        this.rangeKey = rangeKey;
    }

    public String getHashKey() {
        return hashKey;
    }

    public String getRangeKey() {
        return rangeKey;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItemKey)) {
            return false;
        }
        ItemKey other = (ItemKey) o;
        return Objects.equals(hashKey, other.hashKey) && Objects.equals(rangeKey, other.rangeKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hashKey, rangeKey);
    }

    @Override
    public String toString() {
        return hashKey + "|" + rangeKey;
    }
}
