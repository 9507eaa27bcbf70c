package com.amazon.ws.emr.hadoop.fs.dynamodb.impl.exception;

/**
 * Thrown by an entity store when a write is refused (see {@link EntityStoreExceptionCode}) or the
 * store cannot be reached.
 */
public class EntityStoreException extends RuntimeException {
    private final EntityStoreExceptionCode entityStoreExceptionCode;

    public EntityStoreException(String message, EntityStoreExceptionCode entityStoreExceptionCode, Throwable cause) {
        super(message, cause);
        this.entityStoreExceptionCode = entityStoreExceptionCode;
    }

    public EntityStoreExceptionCode getEntityStoreExceptionCode() {
        return entityStoreExceptionCode;
    }
}
