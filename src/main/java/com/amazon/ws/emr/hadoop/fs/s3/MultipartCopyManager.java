/*
 * Copy settings are filled in through the nested Builder, whose build returns that same instance.
 * copy then reads the source object's metadata and compares its content length with the part size
 * read from the configuration. Objects no larger than the part size go through one copy request.
 * Larger ones become a multipart upload: each byte range is submitted as a part copy on the
 * executor, the futures are awaited in order, and the upload is completed. Any failure aborts the
 * upload and surfaces as IOException.
 */
package com.amazon.ws.emr.hadoop.fs.s3;

import com.amazon.ws.emr.hadoop.fs.util.ConfigurationUtils;
import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.CopyPartRequest;
import com.amazonaws.services.s3.model.EncryptedInitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies one S3 object to another key: in a single request up to the part size, else as a
 * multipart upload whose parts are copied concurrently. The object's metadata goes along, and with
 * it a client-side encryption envelope: the copied ciphertext keeps the source's key and IV.
 */
public class MultipartCopyManager {
    private static final Logger LOG = LoggerFactory.getLogger(MultipartCopyManager.class);

    /**
     * All of these are set only through the Builder and none is checked, so s3, executorService
     * and conf must be set before copy runs.
     */
    private AmazonS3 s3;
    private ListeningExecutorService executorService;
    private String srcBucketName;
    private String srcKey;
    private String dstBucketName;
    private String dstKey;
    private CannedAccessControlList acl;
    private String serverSideEncryptionAlgorithm;
    private Configuration conf;

    private MultipartCopyManager() {}

    public void copy() throws IOException {
        ObjectMetadata srcMetadata = s3.getObjectMetadata(srcBucketName, srcKey);
        ObjectMetadata dstMetadata = srcMetadata.clone();
        // An empty or null algorithm leaves the cloned source metadata unchanged.
        if (!Strings.isNullOrEmpty(serverSideEncryptionAlgorithm)) {
            dstMetadata.setSSEAlgorithm(serverSideEncryptionAlgorithm);
        }
        long size = srcMetadata.getContentLength();
        // The content length of the source decides the path, so the metadata must be fetched
        // before any copy request is made.
        long partSize = ConfigurationUtils.getMultipartPartSize(conf);

        // The comparison is inclusive: with a part size of 100, a 100-byte object is copied in one
        // request, while a 101-byte object takes two parts.
        if (size <= partSize) {
            CopyObjectRequest request = new CopyObjectRequest(srcBucketName, srcKey, dstBucketName, dstKey)
                .withNewObjectMetadata(dstMetadata);
            if (acl != null) {
                request.setCannedAccessControlList(acl);
            }
            s3.copyObject(request);
            return;
        }

        InitiateMultipartUploadRequest initRequest =
            new EncryptedInitiateMultipartUploadRequest(dstBucketName, dstKey, dstMetadata)
                .withCreateEncryptionMaterial(false);
        if (acl != null) {
            initRequest.setCannedACL(acl);
        }
        final String uploadId = s3.initiateMultipartUpload(initRequest).getUploadId();
        try {
            List<ListenableFuture<PartETag>> parts = new ArrayList<>();
            int partNumber = 1;
            // Ranges are inclusive at both ends, hence the minus one. For size 250 and part size
            // 100: part 1 is bytes 0–99, part 2 is 100–199 and part 3 is 200–249, clipped by the
            // min to the object's end.
            for (long start = 0; start < size; start += partSize, partNumber++) {
                final CopyPartRequest request = new CopyPartRequest()
                    .withSourceBucketName(srcBucketName)
                    .withSourceKey(srcKey)
                    .withDestinationBucketName(dstBucketName)
                    .withDestinationKey(dstKey)
                    .withUploadId(uploadId)
                    .withPartNumber(partNumber)
                    .withFirstByte(start)
                    .withLastByte(Math.min(start + partSize, size) - 1);
                // The request is final so the anonymous callable can capture it; each part copy
                // runs on an executor thread while this loop keeps submitting.
                parts.add(executorService.submit(new Callable<PartETag>() {
                    @Override
                    public PartETag call() {
                        return s3.copyPart(request).getPartETag();
                    }
                }));
            }
            List<PartETag> etags = new ArrayList<>();
            // Futures are awaited in submission order, so the ETag list is in part-number order. A
            // failed part raises ExecutionException at its get, which leads to the abort below.
            for (ListenableFuture<PartETag> part : parts) {
                etags.add(part.get());
            }
            s3.completeMultipartUpload(new CompleteMultipartUploadRequest(dstBucketName, dstKey, uploadId, etags));
            LOG.debug("Copied {}/{} to {}/{} in {} parts", srcBucketName, srcKey, dstBucketName, dstKey, etags.size());
        } catch (InterruptedException | ExecutionException | AmazonClientException e) {
            // An abort failure is only logged, so the IOException carries the copy's own error as
            // its cause.
            try {
                s3.abortMultipartUpload(new AbortMultipartUploadRequest(dstBucketName, dstKey, uploadId));
            } catch (AmazonClientException abortFailure) {
                LOG.warn("Unable to abort the copy to {}/{}", dstBucketName, dstKey, abortFailure);
            }
            throw new IOException(String.format("Unable to copy %s/%s to %s/%s",
                srcBucketName, srcKey, dstBucketName, dstKey), e);
        }
    }

    public static class Builder {
        /**
         * Every with method writes straight into this one instance.
         */
        private final MultipartCopyManager manager = new MultipartCopyManager();

        public Builder withAmazonS3(AmazonS3 s3) {
            manager.s3 = s3;
            return this;
        }

        public Builder withExecutorService(ListeningExecutorService executorService) {
            manager.executorService = executorService;
            return this;
        }

        public Builder withSrcBucketName(String srcBucketName) {
            manager.srcBucketName = srcBucketName;
            return this;
        }

        public Builder withSrcKey(String srcKey) {
            manager.srcKey = srcKey;
            return this;
        }

        public Builder withDstBucketName(String dstBucketName) {
            manager.dstBucketName = dstBucketName;
            return this;
        }

        public Builder withDstKey(String dstKey) {
            manager.dstKey = dstKey;
            return this;
        }

        public Builder withAcl(CannedAccessControlList acl) {
            manager.acl = acl;
            return this;
        }

        public Builder withServerSideEncryption(String serverSideEncryptionAlgorithm) {
            manager.serverSideEncryptionAlgorithm = serverSideEncryptionAlgorithm;
            return this;
        }

        public Builder withConf(Configuration conf) {
            manager.conf = conf;
            return this;
        }

        public MultipartCopyManager build() {
            // The builder's own instance is returned rather than a copy, so later with calls on
            // the same builder still change a manager already built.
            return manager;
        }
    }
}
