/*
 * Streams one S3 object through Hadoop's input-stream interface, holding one open GET response
 * body and a byte offset that follows what has been read. The constructor opens the object from
 * offset zero. A seek to a different offset closes the current body and sends a ranged GET from
 * there, while each read moves the offset by the bytes returned. A 404 reply is checked against
 * the metadata store, so a key still recorded there as not deleted can surface as a
 * ConsistencyException instead of FileNotFoundException.
 */
package com.amazon.ws.emr.hadoop.fs.s3;

import com.amazon.ws.emr.hadoop.fs.EmrFsStore;
import com.amazon.ws.emr.hadoop.fs.consistency.exception.ConsistencyException;
import com.amazon.ws.emr.hadoop.fs.dynamodb.Entity;
import com.amazon.ws.emr.hadoop.fs.dynamodb.EntityStore;
import com.amazon.ws.emr.hadoop.fs.util.EmrFsUtils;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSInputStream;

/**
 * Reads one S3 object. The object is opened at once; a seek reopens it from the new position. An
 * object that S3 does not have while the metadata holds it is an inconsistency.
 */
public class S3FSInputStream extends FSInputStream {
    private final String bucket;
    private final String key;
    private final AmazonS3 s3;
    private final EntityStore<Entity> entityStore;
    private final boolean throwOnInconsistency;

    private InputStream in;
    private long pos;
    private boolean closed;

    public S3FSInputStream(String bucket, String key, AmazonS3 s3, EntityStore<Entity> entityStore,
                           boolean throwOnInconsistency, Configuration conf) throws IOException {
        this.bucket = bucket;
        this.key = key;
        this.s3 = s3;
        this.entityStore = entityStore;
        this.throwOnInconsistency = throwOnInconsistency;
        reopen(0);
    }

    private void reopen(long position) throws IOException {
        if (in != null) {
            in.close();
        }
        GetObjectRequest request = new GetObjectRequest(bucket, key);
        // Offset zero sends no Range header and reads the whole object; position 100 asks for
        // bytes 100 to the end.
        if (position > 0) {
            request.setRange(position);
        }
        S3Object object;
        try {
            object = s3.getObject(request);
        } catch (AmazonServiceException e) {
            // HTTP 416 means the requested start lies at or past the object's length, so it is
            // reported as end of file.
            if (e.getStatusCode() == 416) {
                throw new EOFException("Cannot seek past the end of " + bucket + "/" + key);
            }
            if (e.getStatusCode() == 404) {
                throw missingObject();
            }
            throw new IOException(e);
        }
        in = object.getObjectContent();
        // The offset is set only after the GET succeeds.
        pos = position;
    }

    /**
     * Returns the exception for the caller to throw; the lookup is skipped when no entity store is
     * given, and ConsistencyException needs an entry whose state is not DELETED plus
     * throwOnInconsistency set.
     */
    private IOException missingObject() throws IOException {
        String message = String.format("Key '%s/%s' could not be read from s3", bucket, key);
        Entity entity = entityStore == null ? null : entityStore.retrieve(EmrFsUtils.getItemKey(bucket, key));
        if (entity != null && EmrFsStore.MetadataFile.parseFrom(entity.getPayload()).getState()
            != EmrFsStore.MetadataFile.State.DELETED && throwOnInconsistency) {
            return new ConsistencyException(message + " but is present in metadata",
                Collections.singletonList(EmrFsUtils.getPathForS3Object(bucket, key)));
        }
        return new FileNotFoundException(message);
    }

    @Override
    public synchronized void seek(long newPos) throws IOException {
        if (newPos < 0) {
            throw new EOFException("Cannot seek to a negative offset");
        }
        // Seeking to the current offset keeps the open body and sends no request.
        if (newPos != pos) {
            reopen(newPos);
        }
    }

    @Override
    public synchronized long getPos() {
        return pos;
    }

    @Override
    public boolean seekToNewSource(long targetPos) {
        return false;
    }

    @Override
    public synchronized int read() throws IOException {
        int b = in.read();
        // A result of -1 marks end of stream and must not move the offset.
        if (b >= 0) {
            pos++;
        }
        return b;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        if (n > 0) {
            pos += n;
        }
        return n;
    }

    @Override
    public synchronized void close() throws IOException {
        // The flag turns any later close into a no-op.
        if (!closed) {
            closed = true;
            in.close();
        }
    }
}
