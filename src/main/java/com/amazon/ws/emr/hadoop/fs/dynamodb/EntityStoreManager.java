package com.amazon.ws.emr.hadoop.fs.dynamodb;

import java.util.Collection;

/**
 * The entity store manager allows to get and destroy entity stores identified by a name. Whether an
 * entity store can be described depends on the supported table types of the entity store.
 *
 * @param <T> the entity type
 */
public interface EntityStoreManager<T extends Entity> {
    /**
     * Describe all existing entity stores.
     *
     * @return a list of available entity stores
     */
    Collection<EntityStore<T>> describeEntityStores();

    /**
     * Get an entity store based on a table name and whether the table should be create if the table
     * does not exist.
     *
     * <p>The table types supported depend on the actual type of entity store.</p>
     *
     * @param name the name of the underlying table of the entity store
     * @param create whether to create the table if it does not exist
     * @return the provisioned entity store
     */
    EntityStore<T> getEntityStore(String name, boolean create);

    /**
     * Destroy (i.e. delete) an entity store and all entities managed by it.
     *
     * <p>The table types supported depend on the actual type of entity store.</p>
     *
     * @param name the name of entity store
     */
    void destroyEntityStore(String name);
}
