package com.amazon.ws.emr.hadoop.fs.s3n2;

import com.amazon.ws.emr.hadoop.fs.consistency.ConsistencyCheckerS3FileSystem;
import com.amazon.ws.emr.hadoop.fs.consistency.RetryPolicyType;
import com.amazon.ws.emr.hadoop.fs.consistency.exception.ConsistencyException;
import com.amazon.ws.emr.hadoop.fs.dynamodb.Entity;
import com.amazon.ws.emr.hadoop.fs.dynamodb.EntityStore;
import com.amazon.ws.emr.hadoop.fs.util.ConfigurationUtils;
import com.amazon.ws.emr.hadoop.fs.util.EmrFsUtils;
import com.amazonaws.services.s3.AmazonS3;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.inject.Inject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.io.retry.RetryPolicies;
import org.apache.hadoop.io.retry.RetryPolicy;
import org.apache.hadoop.io.retry.RetryProxy;
import org.apache.hadoop.util.Progressable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3NativeFileSystem2 extends FileSystem {

    private static final Logger LOG = LoggerFactory.getLogger(S3NativeFileSystem2.class);
    private boolean initialized = false;
    private String serverSideEncryptionAlgorithm = null;
    private URI uri;
    private String bucket;
    private Path workingDirectory;
    private S3FileSystem s3FileSystem;
    private boolean throwOnInconsistency;

    @Inject
    private EntityStore<Entity> entityStore;

    @Inject
    private AmazonS3 s3;

    @Inject
    private ListeningExecutorService listeningExecutorService;

    @Override
    public void close() {
        LOG.debug("Closing for bucket {}", bucket);
        LOG.debug("Shutting down thread pool executor");
        // shutdown() lets already submitted tasks finish but does not wait for them before close
        // returns.
        listeningExecutorService.shutdown();
        LOG.debug("Done closing for bucket {}", bucket);
    }

    @Override
    public void initialize(URI uri, Configuration configuration) throws IOException {
        // The flag is set before any setup step, so a second initialize call is rejected even if
        // the first one threw partway through.
        Preconditions.checkArgument(!initialized, "%s has already initialized", this.getClass().getName());
        initialized = true;

        super.initialize(uri, configuration);
        setConf(configuration);

        this.uri = URI.create(uri.getScheme() + "://" + uri.getAuthority());
        LOG.debug("URI is {}", this.uri);

        bucket = EmrFsUtils.pathToBucket(new Path(this.uri));

        // The path is already absolute, so the working directory, still unset here, is not
        // consulted while qualifying it.
        setWorkingDirectory(new Path("/user", System.getProperty("user.name")).makeQualified(uri, getWorkingDirectory()));

        // The checker file system is built with getUri(), getWorkingDirectory() and
        // getDefaultBlockSize(), so it must come after the URI, the working directory and setConf
        // are set. Building it earlier would hand it a null URI or directory, and would fail
        // reading block size from a missing configuration.
        s3FileSystem = createConsistencyCheckerFileSystem(configuration);
        LOG.debug("Setting working directory to '{}'", getWorkingDirectory());

        ensureBucketExists();

        if (ConfigurationUtils.isServerSideEncryptionEnabled(configuration)) {
            serverSideEncryptionAlgorithm = ConfigurationUtils.getServerSideEncryptionAlgorithm(configuration);
        }

        // Defaults to true, so unless configured otherwise every exhausted consistency retry
        // reaches the caller as ConsistencyException.
        throwOnInconsistency = configuration.getBoolean("fs.s3.consistent.throwExceptionOnInconsistency", true);
    }

    public String getScheme() {
        return EmrFsUtils.getDefaultScheme();
    }

    @Override
    public URI getUri() {
        return this.uri;
    }

    @Override
    public FSDataInputStream open(Path f, int bufferSize) throws IOException {
        try {
            return this.s3FileSystem.open(f, bufferSize, throwOnInconsistency);
        } catch (ConsistencyException e) {
            if (throwOnInconsistency) {
                throw e;
            }

            LOG.warn(e.getMessage(), e);
            //throw the exception s3 hadoop connector throws
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public FSDataOutputStream create(Path f, FsPermission permission, boolean overwrite, int bufferSize, short replication,
            long blockSize, Progressable progress) throws IOException {
        // Permission, buffer size, replication and block size are ignored; only overwrite and
        // progress reach the S3 layer.
        return this.s3FileSystem.create(f, overwrite, progress, statistics);
    }

    @Override
    public FSDataOutputStream append(Path f, int bufferSize, Progressable progress) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean rename(Path src, Path dst) throws IOException {
        try {
            // Always returns true; a failed rename surfaces only as an exception, never as false.
            this.s3FileSystem.rename(src, dst, true);
            return true;
        } catch (ConsistencyException e) {
            if (throwOnInconsistency) {
                throw e;
            }
            this.s3FileSystem.rename(src, dst, false);
            return true;
        }
    }

    @Override
    public boolean delete(Path f, boolean recursive) throws IOException {
        try {
            return this.s3FileSystem.delete(f, recursive, true);
        } catch (ConsistencyException e) {
            if (throwOnInconsistency) {
                throw e;
            }
            return this.s3FileSystem.delete(f, recursive, false);
        }
    }

    @Override
    public Path getWorkingDirectory() {
        return this.workingDirectory;
    }

    @Override
    public void setWorkingDirectory(Path new_dir) {
        this.workingDirectory = new_dir;
    }

    @Override
    public boolean mkdirs(Path f, FsPermission permission) throws IOException {
        this.s3FileSystem.mkdirs(f);
        return true;
    }

    @Override
    public FileStatus[] listStatus(Path f) throws IOException {
        try {
            return this.s3FileSystem.listStatus(f, true);
        } catch (ConsistencyException e) {
            if (throwOnInconsistency) {
                throw e;
            }
            return this.s3FileSystem.listStatus(f, false);
        }
    }

    @Override
    public FileStatus getFileStatus(Path f) throws IOException {
        try {
            return this.s3FileSystem.getFileStatus(f);
        } catch (ConsistencyException e) {
            if (throwOnInconsistency) {
                throw e;
            }

            LOG.warn(e.getMessage(), e);
            //throw the exception s3 hadoop connector throws
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public long getDefaultBlockSize() {
        return ConfigurationUtils.getBlockSize(getConf());
    }

    @Override
    public long getDefaultBlockSize(Path f) {
        // Block size is the same for every path.
        return getDefaultBlockSize();
    }

    private void ensureBucketExists() {
        if (ConfigurationUtils.isCreateBucketEnabled(getConf())) {
            LOG.debug("Validating that bucket '{}' exists", bucket);
            String bucketsCreateRegion = ConfigurationUtils.getBucketsCreateRegion(getConf());
            // Bucket creation is attempted only when enabled in configuration, and only when the
            // bucket is not found.
            if (!s3.doesBucketExist(bucket)) {
                s3.createBucket(bucket, bucketsCreateRegion);
            }
        }

    }
    private S3FileSystem createConsistencyCheckerFileSystem(Configuration configuration) {
        //create consistency checker S3FileSystem
        S3FileSystem fileSystem = new ConsistencyCheckerS3FileSystem(s3, entityStore, listeningExecutorService, configuration,
                getUri(), getWorkingDirectory(), getDefaultBlockSize());
        RetryPolicy retryPolicy = createConsistentExceptionRetryPolicy();
        // dynamic proxy for the retry capabilities
        return (S3FileSystem) RetryProxy.create(S3FileSystem.class, fileSystem, retryPolicy);
    }

    private RetryPolicy createConsistentExceptionRetryPolicy() {
        final int NUM_OF_RETRIES = 4;
        RetryPolicyType retryPolicyType =
                ConfigurationUtils.getRetryPolicyType(getConf());
        int retryPeriodSeconds = ConfigurationUtils.getConsistencyRetryPeriodSeconds(getConf());
        // With FIXED, a count of 5 and a period of 10 allow up to 5 retries after the first try,
        // 10 seconds apart, about 50 seconds of sleep in the worst case.
        int retryCount = ConfigurationUtils.getConsistencyRetryCount(getConf());

        RetryPolicy consistencyPolicy = null;
        switch (retryPolicyType) {
            case EXPONENTIAL:
                consistencyPolicy = RetryPolicies.exponentialBackoffRetry(
                        retryCount, retryPeriodSeconds, TimeUnit.SECONDS);
                break;
            case FIXED:
                consistencyPolicy = RetryPolicies.retryUpToMaximumCountWithFixedSleep(
                        retryCount, retryPeriodSeconds, TimeUnit.SECONDS);
                break;
            default:
                break;
        }
        RetryPolicies.retryUpToMaximumCountWithFixedSleep(NUM_OF_RETRIES, 0, TimeUnit.MILLISECONDS);

        // only consistency failures are retried; everything else fails after one try
        Map<Class<? extends Exception>, RetryPolicy> policyMap = Maps.newHashMap();
        policyMap.put(ConsistencyException.class, consistencyPolicy);

        return RetryPolicies.retryByException(
                RetryPolicies.TRY_ONCE_THEN_FAIL, policyMap);
    }

    private Path getAbsolutePath(Path path) {
        if (path.isAbsolute()) {
            return path;
        }
        return new Path(getWorkingDirectory(), path);
    }
}
