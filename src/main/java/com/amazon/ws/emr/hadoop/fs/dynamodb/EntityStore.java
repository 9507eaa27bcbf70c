package com.amazon.ws.emr.hadoop.fs.dynamodb;

import com.amazon.ws.emr.hadoop.fs.dynamodb.impl.exception.EntityStoreException;

import java.util.Collection;

/**
 * Entity store that knows how to apply {@link Entity}s using a cross process optimistic locking.
 *
 * <p>The entity store must be able to persist and retrieve entities within the same process and
 * at the same time provide a consistent view across all processes using the entity store.</p>
 *
 * <p>When an entity is created through an entity store it is checked that the
 * entity is not already existing. An entity is updated through an entity store if it was previously
 * retrieved. An updated fails if the entity version retrieved is stale. An entity is deleted through
 * an entity store if it was previously retrieved. A delete fails if the entity version retrieved is
 * stale.</p>
 *
 * @param <T> The type of entities held by this entity store.
 */
@SuppressWarnings("PMD.TooManyMethods")
public interface EntityStore<T extends Entity> extends AutoCloseable {
    /**
     * Returns the name of the underlying table of this entity store.
     *
     * @return the table name
     */
    String getTableName();

    /**
     * Create an entity.
     *
     * @param entity the entity to create.
     * @throws EntityStoreException if the entity already exists or on general errors
     */
    void create(T entity) throws EntityStoreException;

    /**
     * Create entities.
     *
     * @param entities the entities to create.
     * @throws EntityStoreException if any of the entity already exists or on general errors
     */
    void create(Collection<T> entities) throws EntityStoreException;

    /**
     * Update an entity.
     *
     * @param entity the entity to update.
     * @throws EntityStoreException if the entity does not exist, is stale or on general errors
     */
    void update(T entity) throws EntityStoreException;

    /**
     * Retrieve an entity.
     *
     * @param itemKey the item key identifying the requested entity.
     * @return the requested entity
     */
    T retrieve(ItemKey itemKey);

    /**
     * Delete an entity.
     *
     * @param entity the entity to delete.
     * @throws EntityStoreException if the entity does not exist, is stale or on general errors
     */
    void delete(T entity) throws EntityStoreException;

    /**
     * Delete an entity with key.
     *
     * @param itemKey the entity key identifying the entity to delete.
     * @throws EntityStoreException if the entity does not exist, is stale or on general errors
     */
    void delete(ItemKey itemKey) throws EntityStoreException;

    /**
     * Delete entities.
     *
     * @param itemKeys the entity keys identifying the entities to delete.
     * @throws EntityStoreException if one of the entity does not exist or on general errors
     */
    void delete(Collection<ItemKey> itemKeys) throws EntityStoreException;

    /**
     * Dump all the entities in this entity store.
     *
     * @return the entities in this entity store
     * @throws EntityStoreException
     */
    Iterable<T> dump() throws EntityStoreException;

    /**
     * Dump the entities filtered by the provided condition in this entity store.
     *
     * @param condition How to filter the elements of this entity store.
     * @return the entities in this entity store
     * @throws EntityStoreException
     */
    Iterable<T> dump(ItemKeyCondition condition) throws EntityStoreException;

    /**
     * Returns an iterator returning entities beginning at some given range key for the item with the
     * provided hash key.
     *
     * @see EntityStoreManager#describeEntityStores()
     *
     * @param itemKey the item key providing the hash and range key
     * @return the iterator
     */
    Iterable<T> list(ItemKey itemKey);

    /**
     * Returns an iterator returning all entities with some common hash key in a lexicographic
     * range key order from some range key to some other range key.
     *
     * <p>The iterator enumerates all entities with the provided hash key as long
     * as the entities appear in the specified range key range if supported by the underlying table
     * type.</p>
     *
     * @see EntityStoreManager#describeEntityStores()
     *
     * @param fromItemKey the item key providing the hash key and the value of the range key range start
     * @param fromInclusive whether to include the range key element referenced by <code>fromItemKey</code>
     * @param toItemKey the item key providing the hash key and the value of the range key range end
     * @param toInclusive whether to include the range key element referenced by <code>toItemKey</code>
     * @return iterator
     */
    Iterable<T> list(ItemKey fromItemKey, boolean fromInclusive, ItemKey toItemKey, boolean toInclusive);
}
