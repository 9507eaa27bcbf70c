/*
 * Streams the bytes a caller writes into a client-side-encrypted S3 multipart upload. The
 * constructor connects a 1 MB PipedInputStream to this stream and starts a daemon uploader thread,
 * which passes that input to AmazonS3EncryptionClient.uploadObject; the client cuts it into parts
 * of partSize and uploads them on the given executor. close() ends the pipe, waits for the
 * uploader and rethrows any failure the uploader stored. abort() instead aborts through the shared
 * observer and closes both ends of the pipe.
 */
package com.amazon.ws.emr.hadoop.fs.cse;

import com.amazon.ws.emr.hadoop.fs.s3.UploadCompletionCallback;
import com.amazon.ws.emr.hadoop.fs.util.EmrFsUtils;
import com.amazonaws.services.s3.AmazonS3EncryptionClient;
import com.amazonaws.services.s3.UploadObjectObserver;
import com.amazonaws.services.s3.internal.PartCreationEvent;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.CompleteMultipartUploadResult;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.UploadObjectRequest;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.ExecutorService;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.common.Abortable;
import org.apache.hadoop.util.Progressable;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is aimed to provide CSE version of
 * the baseline MultipartUploadOutputStream in terms of:
 * 1) interface to its constructor.
 * 2) operations supported.
 */

public class CSEMultipartUploadOutputStream extends PipedOutputStream implements Abortable {
    private static final Logger LOG = LoggerFactory
        .getLogger(CSEMultipartUploadOutputStream.class);

    private final long PART_SIZE_DEFAULT = 128 * 1024 * 1024;
    /**
     * Floor for the configured part size; the constructor raises smaller values to it, so a
     * configured 1048576 becomes 5242880.
     */
    private final long S3_MIN_PART_SIZE = 5 * 1024 * 1024;
    /**
     * Each join in close() waits 180000 ms; with CLOSE_LOG_COUNT 10 that gives 30 minutes of
     * bounded, logged waiting before close() waits without a limit.
     */
    private final long CLOSE_LOG_INTERVAL = 3 * 60 * 1000;
    private final int CLOSE_LOG_COUNT = 10;
    // The PipedInputStream buffer size set to be 1MB.
    private final int PIS_BUF_SIZE = 1024 * 1024;

    // Fields needed to be passed to AmazonS3.uploadObject()
    private final AmazonS3EncryptionClient s3;
    private final String bucket;
    private final String key;
    private final String s3path;
    private final ObjectMetadata metadata;
    private long partSize;

    private final Configuration conf;

    private final Progressable progress;
    private final com.amazonaws.event.ProgressListener progressListener;

    private final ExecutorService exec;

    private final DateTime startTime;

    private final UploadObjectObserver observer;

    private final UploadCompletionCallback<PutObjectResult, CompleteMultipartUploadResult> completionCallback;

    private final PipedInputStream pis;

    /**
     * Set once by init(); close() joins it to learn when the upload has finished.
     */
    private Thread uploader;
    // What failed the upload on the uploader thread; close() throws it to the caller.
    private volatile Exception uploadFailure;
    /**
     * Becomes true only after close() succeeds or abort() runs. A close() that throws leaves it
     * false, so calling close() again repeats the wait and throws again.
     */
    private boolean closed = false;

    public CSEMultipartUploadOutputStream(AmazonS3EncryptionClient s3,
                                          final String bucket,
                                          final String key,
                                          final String serverSideEncryptionAlgorithm,
                                          final Configuration conf,
                                          final Progressable progress,
                                          final ExecutorService exec) throws IOException {
        this(s3, bucket, key, serverSideEncryptionAlgorithm, conf, progress, exec, null);
    }

    /**
     * The callback may be null. The uploader thread is already running when this constructor
     * returns.
     */
    public CSEMultipartUploadOutputStream(AmazonS3EncryptionClient s3,
                                          final String bucket,
                                          final String key,
                                          final String serverSideEncryptionAlgorithm,
                                          final Configuration conf,
                                          final Progressable progress,
                                          final ExecutorService exec,
                                          UploadCompletionCallback completionCallback) throws IOException {
        this.s3 = s3;
        this.bucket = bucket;
        this.key = key;
        // Used only in log and exception messages.
        this.s3path = "s3://" + bucket + "/" + key;
        metadata = new ObjectMetadata();
        metadata.setContentType("binary/octet-stream");

        // A null or empty algorithm leaves the metadata without an SSE setting.
        if (!Strings.isNullOrEmpty(serverSideEncryptionAlgorithm)) {
            metadata.setSSEAlgorithm(serverSideEncryptionAlgorithm);
        }

        partSize = conf.getLong("fs.s3n.multipart.uploads.split.size", PART_SIZE_DEFAULT);
        if (partSize < S3_MIN_PART_SIZE) {
            LOG.warn("fs.s3n.multipart.uploads.split.size = " + partSize
                     + " is too small, setting to min " + S3_MIN_PART_SIZE);
            partSize = S3_MIN_PART_SIZE;
        }
        this.conf = conf;
        this.progress = progress;
        if (this.progress != null) {
            // Forwards every SDK progress event to Progressable.progress(), so Hadoop sees
            // activity while parts upload.
            progressListener = new com.amazonaws.event.ProgressListener() {
                @Override
                public void progressChanged(com.amazonaws.event.ProgressEvent progressEvent) {
                    progress.progress();
                }
            };
        } else {
            progressListener = null;
        }
        this.exec = exec;
        this.completionCallback = completionCallback;

        startTime = DateTime.now();

        // Attaches the progress listener to each part request it creates. The same observer
        // instance is later used by abort().
        observer = new UploadObjectObserver() {
                    protected UploadPartRequest newUploadPartRequest(PartCreationEvent event, File partFile){
                        UploadPartRequest uploadPartReq = super.newUploadPartRequest(event, partFile);

                        if (progressListener != null) {
                            uploadPartReq.setGeneralProgressListener(progressListener);
                        }
                        return uploadPartReq;
                    };
                };

        // Connects the reader to this writer. Once 1 MB is buffered, write() blocks until the
        // uploader reads more.
        this.pis = new PipedInputStream(this, PIS_BUF_SIZE);

        init();
    }

    private void init() {
        this.uploader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The materials description comes from the configuration and the object's
                    // path, and is handed to the encryption client.
                    UploadObjectRequest req = new UploadObjectRequest(bucket, key, pis, metadata)
                                                  .withMaterialsDescription(CSEUtils.getMaterialsDescription(conf, EmrFsUtils.getPathForS3Object(bucket, key)));

                    CannedAccessControlList acl = EmrFsUtils.getAcl(conf);
                    if (acl != null)
                        req.setCannedAcl(acl);

                    req.withUploadObjectObserver(observer);
                    req.withExecutorService(exec);
                     //partSize is the size, in bytes, of each part to upload.
                    req.withPartSize(partSize);
                    // Returns only after the pipe reaches end of stream, which needs close() on
                    // the writer side, and after all parts have completed.
                    CompleteMultipartUploadResult result = s3.uploadObject(req);

                    // Delete the previous instruction file if necessary.
                    CSEUtils.deletePreviousInstructionFileIfNecessary(conf, s3, bucket,
                        key);

                    // The PutObjectResult argument is always null here, because this path yields
                    // only a multipart result.
                    if (completionCallback != null) {
                        completionCallback.execute(null, result);
                    }
                } catch (Exception e) {
                    LOG.error("failed to upload object {}/{}, trying to close piped input stream.", bucket, key);
                    // Stored before the rethrow so that close() can report it after join(); the
                    // field is volatile for that cross-thread read. The RuntimeException only ends
                    // the thread.
                    uploadFailure = e;
                    throw new RuntimeException(e);
                } finally {
                    // Closing the reader makes later writes from the caller fail with an
                    // IOException instead of blocking forever on a full buffer when no reader is
                    // left.
                    IOUtils.closeQuietly(pis);
                }
            }
        });

        this.uploader.setName("CseMpuWorker");
        // A daemon thread does not keep the JVM alive if close() is never called.
        this.uploader.setDaemon(true);
        this.uploader.start();
    }

    @Override
    public void close() throws IOException {
        LOG.info("close closed:" + closed + " " + s3path);
        if (closed) {
            return;
        }

        // Closing the writer marks end of stream, so uploadObject can finish the last part. The
        // joins below depend on this happening first.
        super.close();

        if (this.uploader != null) {
            try {
                // Periodically log if more than CLOSE_LOG_INTERVAL(3min) to complete upload.
                for (int i = 0; i < CLOSE_LOG_COUNT; i++) {
                    // Wait for completion. When completed, the object is visible in S3.
                    this.uploader.join(CLOSE_LOG_INTERVAL);
                    // Stops the logging loop as soon as the upload has ended.
                    if (!this.uploader.isAlive()) {
                        break;
                    }
                    LOG.debug("Still uploading {}/{}. Elapsed seconds: {}.", bucket, key, Seconds.secondsBetween(startTime, DateTime.now()).getSeconds());
                }

                // After waiting the total number of CLOSE_LOG_INTERVAL x CLOSE_LOG_COUNT(3min x 10 = 30min), will finish the upload or get interrupted.
                if (this.uploader.isAlive()) {
                    LOG.info("Still uploading {}/{}. Elapsed seconds: {}.", bucket, key, Seconds.secondsBetween(startTime, DateTime.now()).getSeconds());
                    // After 30 minutes, waits with no limit.
                    this.uploader.join();
                }
                // Checked only after the thread has ended, so any failure it stored is visible
                // here.
                if (uploadFailure != null) {
                    throw new IOException("Failed to upload " + s3path, uploadFailure);
                }
                LOG.info("Finished uploading {}/{}. Elapsed seconds: {}.", bucket, key, Seconds.secondsBetween(startTime, DateTime.now()).getSeconds());
            } catch (InterruptedException e) {
                // On interrupt, closed stays false and the upload may still be running.
                throw new IOException(e);
            }
        }

        closed = true;
    }

    @Override
    public void abort() throws IOException {
        LOG.info("Aborting upload {}/{}.", bucket, key);
        // Lets the observer abort the multipart upload it is tracking.
        observer.onAbort();
        // Closing the reader makes the uploader's pending reads fail, so its thread ends through
        // the failure path; abort() does not wait for it.
        pis.close();
        super.close();
        closed = true;
    }
}
