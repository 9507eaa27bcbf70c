package com.amazon.ws.emr.hadoop.fs.cse;

import com.amazon.ws.emr.hadoop.fs.s3.UploadCompletionCallback;
import com.amazon.ws.emr.hadoop.fs.util.EmrFsUtils;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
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
 * Bytes written here pass through a pipe to a daemon thread running an encrypted multipart upload;
 * close() blocks until that thread ends.
 */
public class CSEMultipartUploadOutputStream extends PipedOutputStream implements Abortable {
    private static final Logger LOG = LoggerFactory.getLogger(CSEMultipartUploadOutputStream.class);
    private final long PART_SIZE_DEFAULT = 128 * 1024 * 1024L; // Default part size is 128MB.
    private final long S3_MIN_PART_SIZE = 5 * 1024 * 1024L;
    private final long CLOSE_LOG_INTERVAL = 3 * 60 * 1000L; // 3 minutes
    private final int CLOSE_LOG_COUNT = 10;
    private final int PIS_BUF_SIZE = 1024 * 1024;
    private final AmazonS3EncryptionClient s3;
    private final String bucket;
    private final String key;
    private final String s3path;
    private final ObjectMetadata metadata;
    private long partSize;
    private final Configuration conf;
    private final Progressable progress;
    private final ProgressListener progressListener;
    private final ExecutorService exec;
    private final DateTime startTime;
    private final UploadObjectObserver observer;
    private final UploadCompletionCallback<PutObjectResult, CompleteMultipartUploadResult> completionCallback;
    private final PipedInputStream pis;
    private Thread uploader;
    private boolean closed = false;

    public CSEMultipartUploadOutputStream(AmazonS3EncryptionClient s3, String bucket, String key,
                                          String serverSideEncryptionAlgorithm, Configuration conf,
                                          Progressable progress, ExecutorService exec) throws IOException {
        this(s3, bucket, key, serverSideEncryptionAlgorithm, conf, progress, exec, null);
    }

    public CSEMultipartUploadOutputStream(AmazonS3EncryptionClient s3, String bucket, String key,
                                          String serverSideEncryptionAlgorithm, Configuration conf,
                                          Progressable progress, ExecutorService exec,
                                          UploadCompletionCallback completionCallback) throws IOException {
        this.s3 = s3;
        this.bucket = bucket;
        this.key = key;
        this.s3path = "s3://" + bucket + "/" + key;
        metadata = new ObjectMetadata();
        metadata.setContentType("binary/octet-stream");

        if (!Strings.isNullOrEmpty(serverSideEncryptionAlgorithm)) {
            metadata.setSSEAlgorithm(serverSideEncryptionAlgorithm);
        }

        this.partSize = conf.getLong("fs.s3n.multipart.uploads.split.size", PART_SIZE_DEFAULT);
        // Part sizes below the 5 MB minimum are raised to it, e.g. a configured 1 MB becomes 5 MB.
        if (this.partSize < S3_MIN_PART_SIZE) {
            LOG.warn("fs.s3n.multipart.uploads.split.size" + " = " + this.partSize +
                    " is too small, setting to min " + S3_MIN_PART_SIZE);
            this.partSize = S3_MIN_PART_SIZE;
        }

        this.conf = conf;
        this.progress = progress;

        // Without a Progressable no listener is made, and part requests get none.
        if (progress != null) {
            progressListener = new ProgressListener() {
                @Override
                public void progressChanged(ProgressEvent progressEvent) {
                    progress.progress();
                }
            };
        } else {
            progressListener = null;
        }
        this.exec = exec;
        this.completionCallback = completionCallback;

        startTime = DateTime.now();

        // Attaches the progress listener to each part request so every part upload reports
        // progress.
        observer = new UploadObjectObserver() {
            @Override
            protected UploadPartRequest newUploadPartRequest(PartCreationEvent event, File part) {
                UploadPartRequest uploadPartReq = super.newUploadPartRequest(event, part);
                if (progressListener != null) {
                    uploadPartReq.setGeneralProgressListener(progressListener);
                }
                return uploadPartReq;
            }
        };
        // Connecting the pipe here, before the uploader starts, lets it read at once; writers
        // block once the 1 MB buffer is full until the uploader drains it.
        pis = new PipedInputStream(this, PIS_BUF_SIZE);
        init();
    }

    private void init() {
        uploader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The upload reads pis until end of stream, which comes only after close() or
                    // abort() shuts the write end.
                    UploadObjectRequest req = new UploadObjectRequest(bucket, key, pis, metadata).withMaterialsDescription(CSEUtils.getMaterialsDescription(conf, EmrFsUtils.getPathForS3Object(bucket, key)));
                    CannedAccessControlList acl = EmrFsUtils.getAcl(conf);
                    if (acl != null) {
                        req.setCannedAcl(acl);
                    }

                    req.withUploadObjectObserver(observer);
                    req.withExecutorService(exec);
                    req.withPartSize(partSize);
                    CompleteMultipartUploadResult result = s3.uploadObject(req);
                    // Runs only after the upload returned; the callback gets null for the put
                    // result because this path is always multipart.
                    CSEUtils.deletePreviousInstructionFileIfNecessary(conf, s3, bucket, key);

                    if (completionCallback != null) {
                        completionCallback.execute(null, result);
                    }

                } catch (Exception e) {
                    LOG.error("failed to upload object {}/{}, trying to close piped input stream.", bucket, key);
                    // This ends only the uploader thread; close() still returns after joining it.
                    throw new RuntimeException(e);
                } finally {
                    // Closing the read end makes writers waiting on a full pipe get an IOException
                    // instead of blocking forever.
                    IOUtils.closeQuietly(pis);
                }
            } // run()
        });
        uploader.setName("CseMpuWorker");
        // Daemon, so an unfinished upload does not keep the JVM running.
        uploader.setDaemon(true);
        uploader.start();
    }

    @Override
    public void close() throws IOException {
        LOG.info("close closed:" + closed + " " + s3path);
        // closed is set only after the join, so a close() that threw can be called again.
        if (closed) {
            return;
        }

        // Closing the write end signals end of stream to the uploader; joining before this would
        // wait forever.
        super.close();

        if (uploader != null) {
            try {
                // Waits up to 10 × 3 minutes = 30 minutes logging at debug, then logs once at info
                // and waits without limit.
                for (int i = 0; i < CLOSE_LOG_COUNT; ++i) {
                    uploader.join(CLOSE_LOG_INTERVAL);
                    if (!uploader.isAlive()) {
                        break;
                    }
                    LOG.debug("Still uploading {}/{}. Elapsed seconds: {}.", bucket, key, Seconds.secondsBetween(startTime, DateTime.now()).getSeconds());
                }

                if (uploader.isAlive()) {
                    LOG.info("Still uploading {}/{}. Elapsed seconds: {}.", bucket, key, Seconds.secondsBetween(startTime, DateTime.now()).getSeconds());
                    uploader.join();
                }

                LOG.info("Finished uploading {}/{}. Elapsed seconds: {}.", bucket, key, Seconds.secondsBetween(startTime, DateTime.now()).getSeconds());
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }

        closed = true;
    }

    @Override
    public void abort() throws IOException {
        LOG.info("Aborting upload {}/{}.", bucket, key);
        // Shuts the read end so the uploader's next read fails; unlike close(), this does not wait
        // for the uploader thread.
        observer.onAbort();
        pis.close();
        super.close();
        closed = true;
    }
}
