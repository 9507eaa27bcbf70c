/*
 * A FileNotFoundException that also carries the path's entity and decoded MetadataFile. Callers
 * catching plain not-found still work, and others can read the entry from the exception itself.
 */
package com.amazon.ws.emr.hadoop.fs.consistency.exception;

import com.amazon.ws.emr.hadoop.fs.EmrFsStore;
import com.amazon.ws.emr.hadoop.fs.dynamodb.Entity;

import java.io.FileNotFoundException;

/**
 * The path is marked DELETED in the metadata; carries that entry so it can be reused.
 */
public class FileDeletedInMetadataNotFoundException extends FileNotFoundException {
    private final Entity entity;
    private final EmrFsStore.MetadataFile metadataFile;

    public FileDeletedInMetadataNotFoundException(String message, Entity entity,
                                                  EmrFsStore.MetadataFile metadataFile) {
        super(message);
        this.entity = entity;
        this.metadataFile = metadataFile;
    }

    public Entity getEntity() {
        return entity;
    }

    public EmrFsStore.MetadataFile getMetadataFile() {
        return metadataFile;
    }
}
