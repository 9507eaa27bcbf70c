/*
 * Exposes an S3 bucket as a Hadoop FileSystem by forwarding each operation to a
 * consistency-checking S3 file system wrapped in a retry proxy. initialize must run once, after
 * field injection, and sets the bucket URI, working directory, proxied delegate and inconsistency
 * mode before any other call. When a forwarded call still fails with ConsistencyException after
 * the configured retries, the affected paths go to the notification dispatcher and the method
 * either rethrows or degrades. open and getFileStatus degrade to FileNotFoundException, create and
 * mkdirs to IOException, and rename, delete and listStatus repeat the call with their check flag
 * set to false. close shuts down the executor after the base-class cleanup.
 */
package com.amazon.ws.emr.hadoop.fs.s3n2;

import com.amazon.ws.emr.hadoop.fs.consistency.ConsistencyCheckerS3FileSystem;
import com.amazon.ws.emr.hadoop.fs.consistency.RetryPolicyType;
import com.amazon.ws.emr.hadoop.fs.consistency.exception.ConsistencyException;
import com.amazon.ws.emr.hadoop.fs.dynamodb.Entity;
import com.amazon.ws.emr.hadoop.fs.dynamodb.EntityStore;
import com.amazon.ws.emr.hadoop.fs.notification.NotificationDispatcher;
import com.amazon.ws.emr.hadoop.fs.notification.Notifier;
import com.amazon.ws.emr.hadoop.fs.util.ConfigurationUtils;
import com.amazon.ws.emr.hadoop.fs.util.EmrFsUtils;
import com.amazonaws.AmazonClientException;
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

    /**
     * Set on the first initialize call before any other setup, so a second call fails with
     * IllegalArgumentException even if the first one threw part way.
     */
    private boolean initialized = false;

    /**
     * Stays null unless server-side encryption is enabled in the configuration passed to
     * initialize.
     */
    private String serverSideEncryptionAlgorithm = null;

    private URI uri;

    private String bucket;

    private Path workingDirectory;

    /**
     * Retry proxy around the consistency-checking file system; every operation below goes through
     * it, so a ConsistencyException caught here has already used up the configured retries.
     */
    private S3FileSystem s3FileSystem;

    /**
     * Read from fs.s3.consistent.throwExceptionOnInconsistency with default true; false selects
     * the fallback branch in each operation.
     */
    private boolean throwOnInconsistency;

    /**
     * Injected fields must be set before initialize, which hands s3, entityStore and the executor
     * to the delegate and may call s3 to create the bucket.
     */
    @Inject
    private EntityStore<Entity> entityStore;

    @Inject
    private AmazonS3 s3;

    @Inject
    private ListeningExecutorService listeningExecutorService;

    @Inject
    private NotificationDispatcher notificationDispatcher;

    @Override
    public void close() throws IOException {
        LOG.debug("Closing for bucket {}", bucket);
        // Takes this instance out of the FileSystem cache and runs its deleteOnExit paths.
        super.close();
        LOG.debug("Shutting down thread pool executor");
        // The delegate received this executor in initialize, so after shutdown it accepts no new
        // tasks from it.
        listeningExecutorService.shutdown();
        LOG.debug("Done closing for bucket {}", bucket);
    }

    @Override
    public void initialize(URI uri, Configuration configuration) throws IOException {

        Preconditions.checkArgument(!initialized, "%s has already initialized", getClass().getName());
        initialized = true;

        // The configuration is stored first because getDefaultBlockSize and the ConfigurationUtils
        // reads later in this method go through getConf.
        super.initialize(uri, configuration);
        setConf(configuration);

        // keep only the scheme and the authority (the bucket)
        this.uri = URI.create(uri.getScheme() + "://" + uri.getAuthority());
        LOG.debug("URI is {}", this.uri);

        bucket = EmrFsUtils.pathToBucket(new Path(this.uri));

        // by default use user's home directory
        setWorkingDirectory(new Path("/user", System.getProperty("user.name"))
                .makeQualified(uri, getWorkingDirectory()));

        // Must follow the uri and working-directory assignments, since the delegate is built from
        // getUri and getWorkingDirectory at this point.
        s3FileSystem = createConsistencyCheckerFileSystem(configuration);

        LOG.debug("Setting working directory to '{}'", getWorkingDirectory());

        // create the bucket if needed
        ensureBucketExists();

        if (ConfigurationUtils.isServerSideEncryptionEnabled(configuration)) {
            serverSideEncryptionAlgorithm = ConfigurationUtils.getServerSideEncryptionAlgorithm(configuration);
        }

        throwOnInconsistency = configuration.getBoolean(
                "fs.s3.consistent.throwExceptionOnInconsistency", true);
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
            // The mode flag is passed down as well; with the flag false, a caught inconsistency is
            // logged as a warning and the caller sees FileNotFoundException as if the file were
            // absent.
            return s3FileSystem.open(f, bufferSize, throwOnInconsistency);
        } catch (ConsistencyException e) {
            notificationDispatcher.inconsistency(Notifier.Api.Open, f, e.getPaths());

            if (throwOnInconsistency) {
                throw e;
            } else {
                LOG.warn(e.getMessage(), e);
                throw new FileNotFoundException(e.getMessage());
            }
        }
    }

    @Override
    public FSDataOutputStream create(Path f, FsPermission permission, boolean overwrite, int bufferSize,
                                     short replication, long blockSize, Progressable progress) throws IOException {
        try {
            // Permission, bufferSize, replication and blockSize are not forwarded; only overwrite,
            // progress and the base-class statistics reach the delegate.
            return s3FileSystem.create(f, overwrite, progress, statistics);
        } catch (ConsistencyException e) {
            notificationDispatcher.inconsistency(Notifier.Api.Create, f, e.getPaths());

            if (throwOnInconsistency) {
                throw e;
            } else {
                throw new IOException("Cannot create file due to inconsistency: " + f, e);
            }
        }
    }

    @Override
    public FSDataOutputStream append(Path f, int bufferSize, Progressable progress) throws IOException {
        // Unchecked exception, so callers that catch only IOException will not handle it.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean rename(Path src, Path dst) throws IOException {

        try {
            // The true argument requests the checked path; the fallback repeats the move with
            // false and reports true whenever that call does not throw.
            s3FileSystem.rename(src, dst, true);
            return true;
        } catch (ConsistencyException e) {
            notificationDispatcher.inconsistency(Notifier.Api.Rename, src, dst, e.getPaths());

            if (throwOnInconsistency) {
                throw e;
            } else {
                s3FileSystem.rename(src, dst, false);
                return true;
            }
        }
    }

    @Override
    public boolean delete(Path f, boolean recursive) throws IOException {
        try {
            return s3FileSystem.delete(f, recursive, true);
        } catch (ConsistencyException e) {
            notificationDispatcher.inconsistency(Notifier.Api.Delete, f, e.getPaths());

            if (throwOnInconsistency) {
                throw e;
            } else {
                // Unlike rename, the result of the unchecked attempt is returned as the delegate
                // gives it.
                return s3FileSystem.delete(f, recursive, false);
            }
        }
    }

    @Override
    public Path getWorkingDirectory() {
        return workingDirectory;
    }

    @Override
    public void setWorkingDirectory(Path new_dir) {
        workingDirectory = new_dir;
    }

    @Override
    public boolean mkdirs(Path f, FsPermission permission) throws IOException {

        try {
            // Returns true whenever the delegate returns normally; failures surface only as
            // exceptions.
            s3FileSystem.mkdirs(f);
            return true;
        } catch (ConsistencyException e) {
            notificationDispatcher.inconsistency(Notifier.Api.Mkdirs, f, e.getPaths());

            if (throwOnInconsistency) {
                throw e;
            } else {
                throw new IOException("Cannot create directory due to inconsistency: " + f, e);
            }
        }
    }

    @Override
    public FileStatus[] listStatus(Path f) throws IOException {

        try {
            return s3FileSystem.listStatus(f, true);
        } catch (ConsistencyException ce) {
            notificationDispatcher.inconsistency(Notifier.Api.ListStatus, f, ce.getPaths());

            if (throwOnInconsistency) {
                throw ce;
            } else {
                // AmazonClientException is unchecked, so both the fallback and the first attempt
                // wrap it in IOException to fit the FileSystem signature.
                try {
                    return s3FileSystem.listStatus(f, false);
                } catch (AmazonClientException ace) {
                    throw new IOException(ace);
                }
            }
        } catch (AmazonClientException ace) {
            throw new IOException(ace);
        }
    }

    @Override
    public FileStatus getFileStatus(Path f) throws IOException {

        try {
            return s3FileSystem.getFileStatus(f);
        } catch (ConsistencyException e) {
            notificationDispatcher.inconsistency(Notifier.Api.GetFileStatus, f, e.getPaths());

            if (throwOnInconsistency) {
                throw e;
            } else {
                LOG.warn(e.getMessage(), e);
                throw new FileNotFoundException(e.getMessage());
            }
        } catch (AmazonClientException e) {
            throw new IOException(e);
        }
    }

    @Override
    public long getDefaultBlockSize() {
        // Read from the configuration on each call; the Path overload below ignores its argument
        // and returns the same value.
        return ConfigurationUtils.getBlockSize(getConf());
    }

    @Override
    public long getDefaultBlockSize(Path f) {
        return getDefaultBlockSize();
    }

    private void ensureBucketExists() {
        // Does nothing unless bucket creation is enabled; then createBucket runs in the configured
        // region only if doesBucketExist reports false, leaving an existing bucket as is.
        if (ConfigurationUtils.isCreateBucketEnabled(getConf())) {
            LOG.debug("Validating that bucket '{}' exists", bucket);

            String bucketsCreateRegion = ConfigurationUtils.getBucketsCreateRegion(getConf());
            if (!s3.doesBucketExist(bucket)) {
                s3.createBucket(bucket, bucketsCreateRegion);
            }
        }
    }

    private S3FileSystem createConsistencyCheckerFileSystem(Configuration configuration) {
        // Create the filesystem for S3 calls
        ConsistencyCheckerS3FileSystem fileSystem = new ConsistencyCheckerS3FileSystem(
                s3, entityStore, listeningExecutorService, configuration, getUri(), getWorkingDirectory(),
                getDefaultBlockSize()
        );

        // Bind together with retry mechanism if consistent exceptions are thrown
        RetryPolicy retryPolicy = createConsistentExceptionRetryPolicy();

        // Wrap the filesystem in a proxy that applies the retry policy to every call.
        return (S3FileSystem) RetryProxy.create(S3FileSystem.class, fileSystem, retryPolicy);
    }

    /**
     * Creates a {@link RetryPolicy} that by default tries once and then fails. A
     * {@link ConsistencyException} is instead retried with the policy chosen by the configuration.
     *
     * @return {@link RetryPolicy} for handling {@code ConsistencyException}
     */
    private RetryPolicy createConsistentExceptionRetryPolicy() {

        RetryPolicyType retryPolicyType = ConfigurationUtils.getRetryPolicyType(getConf());
        int retryPeriodSeconds = ConfigurationUtils.getConsistencyRetryPeriodSeconds(getConf());
        int retryCount = ConfigurationUtils.getConsistencyRetryCount(getConf());

        RetryPolicy consistencyPolicy = null;
        // Create policy with specified sleep interval and number of retries
        switch (retryPolicyType) {
            case EXPONENTIAL:
                // With EXPONENTIAL the same count limits retries, while the waits start from the
                // period and grow as attempts increase.
                consistencyPolicy = RetryPolicies.exponentialBackoffRetry(retryCount, retryPeriodSeconds, TimeUnit.SECONDS);
                break;
            case FIXED:
                // With FIXED, a count of 3 and a period of 5 allow at most 3 retries with 5-second
                // sleeps, so 4 attempts and about 15 seconds of waiting before the exception
                // reaches the caller.
                consistencyPolicy = RetryPolicies.retryUpToMaximumCountWithFixedSleep(retryCount, retryPeriodSeconds, TimeUnit.SECONDS);
                break;
        }
        // Create custom retry policy where consistency exceptions are retried based on the given Policy the rest of the
        // exceptions are just thrown.
        Map<Class<? extends Exception>, RetryPolicy> policyMap = Maps.newHashMap();
        policyMap.put(ConsistencyException.class, consistencyPolicy);
        // Any exception type other than ConsistencyException falls back to TRY_ONCE_THEN_FAIL and
        // propagates on the first failure.
        return RetryPolicies.retryByException(RetryPolicies.TRY_ONCE_THEN_FAIL, policyMap);
    }

    private Path getAbsolutePath(Path path) {
        if (path.isAbsolute()) {
            return path;
        } else {
            return new Path(getWorkingDirectory(), path);
        }
    }
}
