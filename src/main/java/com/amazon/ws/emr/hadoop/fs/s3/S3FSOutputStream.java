/*
 * Bytes written go to a local temp file, and once bufferedBytes reaches partSize that file is
 * closed and handed to a MultipartUploadManager, which is built and started on the first full
 * part; a new temp file then takes over. On close, a stream that never filled a part is sent as
 * one put. Otherwise any remainder goes in as a last part and the upload is committed. The
 * completion callback gets the single result and null in the other argument. bufferFile, buffer
 * and bufferedBytes are always replaced together by newBuffer, and multipartUpload stays null
 * until the first part fills.
 */
package com.amazon.ws.emr.hadoop.fs.s3;

import com.amazon.ws.emr.hadoop.fs.util.ConfigurationUtils;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.CompleteMultipartUploadResult;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.Progressable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Buffers what is written in a local file. A file that stays within one part is put in a single
 * request on close; a larger one goes through a MultipartUploadManager, one part per full buffer.
 * Once the object is in S3, the completion callback runs.
 */
public class S3FSOutputStream extends OutputStream {
    private static final Logger LOG = LoggerFactory.getLogger(S3FSOutputStream.class);

    private final String bucket;
    private final String key;
    private final AmazonS3 s3;
    private final String serverSideEncryptionAlgorithm;
    private final ListeningExecutorService executorService;
    private final ProgressListener progressListener;
    private final Configuration conf;
    private final UploadCompletionCallback<PutObjectResult, CompleteMultipartUploadResult> completionCallback;
    /**
     * Read once from configuration; write never lets a buffer grow past it, so every part except
     * the last holds exactly this many bytes.
     */
    private final long partSize;

    private File bufferFile;
    private OutputStream buffer;
    private long bufferedBytes;
    private MultipartUploadManager multipartUpload;
    private boolean closed;

    public S3FSOutputStream(String bucket, String key, AmazonS3 s3, String serverSideEncryptionAlgorithm,
                            ListeningExecutorService executorService, final Progressable progress,
                            Configuration conf,
                            UploadCompletionCallback<PutObjectResult, CompleteMultipartUploadResult> completionCallback)
        throws IOException {
        this.bucket = bucket;
        this.key = key;
        this.s3 = s3;
        this.serverSideEncryptionAlgorithm = serverSideEncryptionAlgorithm;
        this.executorService = executorService;
        this.conf = conf;
        this.completionCallback = completionCallback;
        this.partSize = ConfigurationUtils.getMultipartPartSize(conf);
        // SDK progress events are passed on to Hadoop's Progressable; with no Progressable the
        // listener is null, and neither the put nor the multipart upload gets one.
        this.progressListener = progress == null ? null : new ProgressListener() {
            @Override
            public void progressChanged(ProgressEvent progressEvent) {
                progress.progress();
            }
        };
        // The first temp file is created here, so a failure of createTempFile surfaces from the
        // constructor as an IOException.
        newBuffer();
    }

    private void newBuffer() throws IOException {
        bufferFile = File.createTempFile("emrfs-", ".tmp");
        buffer = new BufferedOutputStream(new FileOutputStream(bufferFile));
        bufferedBytes = 0;
    }

    @Override
    public void write(int b) throws IOException {
        buffer.write(b);
        bufferedBytes++;
        // Reaching partSize exactly starts the upload, so a stream of exactly partSize bytes
        // becomes a one-part multipart upload rather than a single put.
        if (bufferedBytes >= partSize) {
            uploadPart();
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            // n is capped by the room left in the current part and is never more than len, so it
            // fits in an int. Example: partSize 100, bufferedBytes 70, len 50: the first pass
            // writes 30 and uploads the part, and the second writes 20 into the new buffer.
            int n = (int) Math.min(len, partSize - bufferedBytes);
            buffer.write(b, off, n);
            bufferedBytes += n;
            off += n;
            len -= n;
            if (bufferedBytes >= partSize) {
                uploadPart();
            }
        }
    }

    @Override
    public void flush() throws IOException {
        // Only pushes the BufferedOutputStream into the temp file; nothing reaches S3 until a part
        // fills or close runs.
        buffer.flush();
    }

    /**
     * Hands the full buffer to the multipart upload (started on the first part) and begins a new
     * one; the upload deletes the part's file when done.
     */
    private void uploadPart() throws IOException {
        // Closing flushes the buffered bytes into the file, so the part handed over covers all
        // bufferedBytes.
        buffer.close();
        if (multipartUpload == null) {
            multipartUpload = new MultipartUploadManager.Builder()
                .withS3(s3)
                .withBucketName(bucket)
                .withKey(key)
                .withServerSideEncryptionAlgorithm(serverSideEncryptionAlgorithm)
                .withProgressListener(progressListener)
                .withExecutorService(executorService)
                .withConf(conf)
                .withPartSize(partSize)
                .build();
            // Runs once, before the first part is added; later parts reuse the same upload.
            multipartUpload.start();
        }
        multipartUpload.addPartFromFile(bufferFile, 0, bufferedBytes);
        newBuffer();
    }

    @Override
    public void close() throws IOException {
        // A second close returns at once, so the put or commit and the callback run at most once.
        if (closed) {
            return;
        }
        closed = true;
        buffer.close();
        try {
            if (multipartUpload == null) {
                completionCallback.execute(putObject(), null);
            } else {
                // When the total is an exact multiple of partSize the last buffer is empty, and no
                // empty part is added.
                if (bufferedBytes > 0) {
                    multipartUpload.addPartFromFile(bufferFile, 0, bufferedBytes);
                }
                completionCallback.execute(null, multipartUpload.commit());
            }
        } finally {
            // Runs whether the put, the last part or the callback succeeded or threw; it removes
            // only the current buffer file.
            if (bufferFile.exists() && !bufferFile.delete()) {
                LOG.debug("Could not delete buffer file {}", bufferFile);
            }
        }
    }

    private PutObjectResult putObject() {
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentType("binary/octet-stream");
        // With no part handed off, bufferedBytes is the total number of bytes written to the
        // stream.
        metadata.setContentLength(bufferedBytes);
        // A null or empty algorithm leaves server-side encryption unset on the put.
        if (!Strings.isNullOrEmpty(serverSideEncryptionAlgorithm)) {
            metadata.setSSEAlgorithm(serverSideEncryptionAlgorithm);
        }
        PutObjectRequest request = new PutObjectRequest(bucket, key, bufferFile).withMetadata(metadata);
        // A null ACL from configuration leaves the request without a canned ACL.
        CannedAccessControlList acl = ConfigurationUtils.getAcl(conf);
        if (acl != null) {
            request.setCannedAcl(acl);
        }
        if (progressListener != null) {
            request.setGeneralProgressListener(progressListener);
        }
        LOG.debug("Putting {} bytes to {}/{}", bufferedBytes, bucket, key);
        return s3.putObject(request);
    }
}
