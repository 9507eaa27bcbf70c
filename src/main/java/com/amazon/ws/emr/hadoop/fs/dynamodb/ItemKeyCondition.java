package com.amazon.ws.emr.hadoop.fs.dynamodb;

/**
 * Restricts a dump to the entities whose key matches an item key: equal to it, or beginning with
 * it. A null range key leaves the range key unrestricted.
 */
public class ItemKeyCondition {
    private final ItemKey itemKey;
    private final Condition condition;

    public ItemKeyCondition(ItemKey itemKey, Condition condition) {
        this.itemKey = itemKey;
        this.condition = condition;
    }

    public ItemKey getItemKey() {
        return itemKey;
    }

    public Condition getCondition() {
        return condition;
    }

    @Override
    public String toString() {
        return condition + " " + itemKey;
    }
}
