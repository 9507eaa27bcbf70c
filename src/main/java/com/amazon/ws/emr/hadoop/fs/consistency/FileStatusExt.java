/*
 * Pairs a Hadoop FileStatus with the path's metadata-store entity and the MetadataFile decoded
 * from its payload once, at construction. A null entity means no entry and leaves the decoded file
 * null.
 */
package com.amazon.ws.emr.hadoop.fs.consistency;

import com.amazon.ws.emr.hadoop.fs.EmrFsStore;
import com.amazon.ws.emr.hadoop.fs.dynamodb.Entity;
import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;

/**
 * A FileStatus together with the path's metadata entry, when there is one. Equality and order are
 * FileStatus's own: by path.
 */
public class FileStatusExt extends FileStatus {
    private final Entity entity;
    private final EmrFsStore.MetadataFile metadataFile;

    public FileStatusExt(Entity entity, long length, boolean isDirectory, long blockSize, long modificationTime,
                         Path path) {
        // Replication is fixed at 1.
        super(length, isDirectory, 1, blockSize, modificationTime, path);
        this.entity = entity;
        try {
            this.metadataFile = entity == null ? null : EmrFsStore.MetadataFile.parseFrom(entity.getPayload());
        } catch (InvalidProtocolBufferException e) {
            // An unparsable payload makes construction fail, so an instance with an entity always
            // has its decoded metadata.
            throw new IllegalArgumentException("Unreadable metadata entry for " + path, e);
        }
    }

    public Entity getEntity() {
        return entity;
    }

    public boolean getMetadataEntryExists() {
        return entity != null;
    }

    public EmrFsStore.MetadataFile getMetadataFile() {
        return metadataFile;
    }
}
