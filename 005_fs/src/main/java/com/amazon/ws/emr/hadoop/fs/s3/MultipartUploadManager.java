package com.amazon.ws.emr.hadoop.fs.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadResult;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives one S3 multipart upload at a time. start() initiates it, and the addPart methods submit
 * part uploads to the executor. commit() waits for every part and completes the upload, while
 * abort() cancels it. After either, the manager is idle and can start again.
 */
public class MultipartUploadManager {

    public static final Logger LOG = LoggerFactory.getLogger(MultipartUploadManager.class);

    private String bucketName;
    private String key;
    /**
     * 0 means idle. start() sets 1, and each added part takes the current number and then
     * increments it.
     */
    private int partNumber = 0;
    /**
     * FIFO, so commit lists ETags in submission order, which matches ascending part numbers when
     * parts are added one at a time.
     */
    private ConcurrentLinkedQueue<Future<UploadPartResult>> parts = new ConcurrentLinkedQueue<>();
    private String uploadId;

    private ProgressListener progressListener;
    private Map<String, String> userMetadata = Maps.newHashMap();
    private Object desiredFilename = null;
    private String serverSideEncryptionAlgorithm;
    private AmazonS3 s3;
    private ExecutorService executorService;

    private MultipartUploadManager() {
    }

    public void start() {
        // Only valid when idle; a second start without commit or abort throws
        // IllegalStateException.
        Preconditions.checkState(partNumber == 0);
        partNumber = 1;
        InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest(bucketName, key);
        ObjectMetadata md = new ObjectMetadata();
        if (!Strings.isNullOrEmpty(serverSideEncryptionAlgorithm)) {
            md.setServerSideEncryption(serverSideEncryptionAlgorithm);
        }
        // set user metadata map
        md.setUserMetadata(userMetadata);
        // set file type
        md.setContentType("binary/octet-stream");
        if (desiredFilename != null) {
            md.setContentDisposition("filename=\"" + desiredFilename + "\"");
        }
        request.setObjectMetadata(md);
        InitiateMultipartUploadResult res = s3.initiateMultipartUpload(request);
        // Replaces any upload id given through the builder.
        uploadId = res.getUploadId();
    }

    public void abort() throws IOException {
        AbortMultipartUploadRequest request = new AbortMultipartUploadRequest(bucketName, key, uploadId);
        try {
            s3.abortMultipartUpload(request);
            // State is reset only if the abort call succeeds; on failure it is kept so abort can
            // be retried.
            partNumber = 0;
            parts.clear();
            uploadId = null;
        } catch (AmazonClientException e) {
            throw new IOException(e);
        }
    }

    public CompleteMultipartUploadResult commit() throws IOException {
        LOG.debug("commiting multipart upload");
        try {
            List<PartETag> partETags = Lists.newArrayListWithExpectedSize(parts.size());
            int n = 0;
            // get() blocks on each part in order. The first failed part throws ExecutionException,
            // wrapped as IOException, before the state reset, so the caller can still abort.
            for (Future<UploadPartResult> part : parts) {
                n += 1;
                boolean log = false;
                if (!part.isDone()) {
                    log = true;
                    LOG.debug("Waiting for part " + n);
                }
                UploadPartResult res = part.get();
                if (log) {
                    LOG.debug("Done waiting for part " + res.getPartNumber());
                }
                partETags.add(res.getPartETag());
            }
            CompleteMultipartUploadRequest request = new CompleteMultipartUploadRequest(bucketName, key, uploadId,
                    partETags);
            CompleteMultipartUploadResult ret = s3.completeMultipartUpload(request);
            LOG.debug("Completed multipart upload {}", uploadId);
            // Back to idle so the same manager can start a new upload.
            partNumber = 0;
            parts.clear();
            uploadId = null;
            return ret;
        } catch (ExecutionException e) {
            throw new IOException(e);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    public void addPartFromString(String contents, boolean lastPart) throws IOException {
        final UploadPartRequest request = new UploadPartRequest();
        request.setBucketName(bucketName);
        request.setKey(key);
        // getBytes uses the platform default charset; the part size below uses the same encoding,
        // so it matches the stream length.
        request.setInputStream(new ByteArrayInputStream(contents.getBytes()));
        // Uses the number before incrementing, e.g. the first part after start is 1 and leaves 2.
        request.setPartNumber(partNumber);
        partNumber += 1;
        request.setUploadId(uploadId);
        request.setGeneralProgressListener(progressListener);
        request.setPartSize(contents.getBytes().length);
        request.setLastPart(lastPart);
        // The upload runs asynchronously; a failure surfaces only when commit calls get().
        Future<UploadPartResult> res = executorService.submit(new Callable<UploadPartResult>() {
            @Override
            public UploadPartResult call() throws Exception {

                UploadPartResult ret = s3.uploadPart(request);

                return ret;
            }
        });
        parts.add(res);
    }


    public void addPartFromFile(final File contents, long start, long length, boolean lastPart) throws IOException {
        final UploadPartRequest request = new UploadPartRequest();

        request.setBucketName(bucketName);
        request.setKey(key);
        InputStream inputStream = new BufferedInputStream(new FileInputStream(contents));
        // The part begins at byte offset start of the file.
        inputStream.skip(start);
        request.setInputStream(inputStream);
        request.setPartNumber(partNumber);
        partNumber += 1;
        request.setUploadId(uploadId);
        request.setGeneralProgressListener(progressListener);
        // The part size bounds how much of the stream is sent, e.g. start 5 MB and length 5 MB
        // sends bytes 5 MB to 10 MB.
        request.setPartSize(length);
        request.setLastPart(lastPart);
        Future<UploadPartResult> res = executorService.submit(new Callable<UploadPartResult>() {
            @Override
            public UploadPartResult call() throws Exception {
                LOG.debug("Uploading part " + request.getBucketName() + " " + request.getKey() + " " + request
                        .getPartNumber() + " " + request.getPartSize());
                UploadPartResult ret = s3.uploadPart(request);
                LOG.debug("Completed upload " + request.getBucketName() + " " + request.getKey() + " " + request
                        .getPartNumber() + " " + request.getPartSize());
                return ret;
            }
        });
        parts.add(res);
    }

    public int getPartNumber() {
        return partNumber;
    }

    /**
     * Returns the live queue, not a copy.
     */
    public ConcurrentLinkedQueue<Future<UploadPartResult>> getParts() {
        return parts;
    }

    /**
     * isDone is true for failed parts too, so only unfinished uploads are counted.
     */
    public int countPendingUploads() {
        int count = 0;
        for (Future<UploadPartResult> x : parts) {
            if (!x.isDone()) {
                count += 1;
            }
        }
        return count;
    }

    /**
     * build() copies the fields into a fresh manager, so later with calls do not affect managers
     * already built.
     */
    public static class Builder {

        private MultipartUploadManager multipartUpload;

        public Builder() {
            multipartUpload = new MultipartUploadManager();
        }

        public Builder withServerSideEncryptionAlgorithm(String s) {
            multipartUpload.serverSideEncryptionAlgorithm = s;
            return this;
        }

        /**
         * Used as is only if start() is not called, since start() replaces it.
         */
        public Builder withUploadId(String s) {
            multipartUpload.uploadId = s;
            return this;
        }

        public Builder withProgressListener(final ProgressListener progressListener) {
            multipartUpload.progressListener = progressListener;
            return this;
        }

        public Builder withS3(final AmazonS3 s3) {
            multipartUpload.s3 = s3;
            return this;
        }

        public Builder withBucketName(final String bucketName) {
            multipartUpload.bucketName = bucketName;
            return this;
        }

        public Builder withKey(final String key) {
            multipartUpload.key = key;
            return this;
        }

        public Builder withExecutorService(ExecutorService executorService) {
            multipartUpload.executorService = executorService;
            return this;
        }

        public MultipartUploadManager build() {
            MultipartUploadManager newMultipartUpload = new MultipartUploadManager();
            newMultipartUpload.serverSideEncryptionAlgorithm = multipartUpload.serverSideEncryptionAlgorithm;
            newMultipartUpload.uploadId = multipartUpload.uploadId;
            newMultipartUpload.progressListener = multipartUpload.progressListener;
            newMultipartUpload.s3 = multipartUpload.s3;
            newMultipartUpload.bucketName = multipartUpload.bucketName;
            newMultipartUpload.key = multipartUpload.key;
            newMultipartUpload.executorService = multipartUpload.executorService;
            return newMultipartUpload;
        }
    }
}
