/*
 * A Hadoop FileSystem that forwards each operation to a ConsistencyCheckerS3FileSystem built in
 * initialize, so initialize must run before any other call. The S3 client and executor come by
 * injection and are shared with that inner file system. The executor is shut down on close.
 */
package com.amazon.ws.emr.hadoop.fs.s3n;

import com.amazon.ws.emr.hadoop.fs.consistency.ConsistencyCheckerS3FileSystem;
import com.amazon.ws.emr.hadoop.fs.s3n2.S3FileSystem;
import com.amazon.ws.emr.hadoop.fs.util.ConfigurationUtils;
import com.amazon.ws.emr.hadoop.fs.util.EmrFsUtils;
import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.AmazonS3;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.inject.Inject;

import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.util.Progressable;

/**
 * The file system of S3 alone, used with the consistent view off: the S3 operations of
 * ConsistencyCheckerS3FileSystem with no metadata store, so nothing is checked, retried or
 * reported.
 */
public class S3NativeFileSystem extends FileSystem {
    @Inject
    private AmazonS3 s3;

    @Inject
    private ListeningExecutorService listeningExecutorService;

    private URI uri;

    private Path workingDirectory;

    private S3FileSystem s3FileSystem;

    @Override
    public void initialize(URI uri, Configuration configuration) throws IOException {
        super.initialize(uri, configuration);
        setConf(configuration);
        this.uri = URI.create(uri.getScheme() + "://" + uri.getAuthority());
        // The working directory is /user/<user.name>, qualified with the shortened URI.
        setWorkingDirectory(new Path("/user", System.getProperty("user.name")).makeQualified(this.uri, null));
        // getDefaultBlockSize reads getConf(), so setConf must come before this line.
        s3FileSystem = new ConsistencyCheckerS3FileSystem(s3, null, listeningExecutorService, configuration,
            getUri(), getWorkingDirectory(), getDefaultBlockSize());
    }

    @Override
    public String getScheme() {
        return EmrFsUtils.getDefaultScheme();
    }

    @Override
    public URI getUri() {
        return uri;
    }

    @Override
    public FSDataInputStream open(Path f, int bufferSize) throws IOException {
        // Passes true, so an inconsistency is thrown rather than reported as a missing file.
        return s3FileSystem.open(f, bufferSize, true);
    }

    @Override
    public FSDataOutputStream create(Path f, FsPermission permission, boolean overwrite, int bufferSize,
                                     short replication, long blockSize, Progressable progress) throws IOException {
        // permission, bufferSize, replication and blockSize are not used; statistics is the
        // FileSystem field.
        return s3FileSystem.create(f, overwrite, progress, statistics);
    }

    @Override
    public FSDataOutputStream append(Path f, int bufferSize, Progressable progress) throws IOException {
        // Thrown unchecked, not as an IOException.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean rename(Path src, Path dst) throws IOException {
        // Returns true whenever rename returns; a failure shows only as an exception.
        s3FileSystem.rename(src, dst, true);
        return true;
    }

    @Override
    public boolean delete(Path f, boolean recursive) throws IOException {
        return s3FileSystem.delete(f, recursive, true);
    }

    @Override
    public Path getWorkingDirectory() {
        return workingDirectory;
    }

    @Override
    public void setWorkingDirectory(Path newDir) {
        workingDirectory = newDir;
    }

    @Override
    public boolean mkdirs(Path f, FsPermission permission) throws IOException {
        // As with rename, true is returned whenever mkdirs does not throw.
        s3FileSystem.mkdirs(f);
        return true;
    }

    @Override
    public FileStatus[] listStatus(Path f) throws IOException {
        // The S3 client's unchecked errors are wrapped in IOException here and in getFileStatus;
        // the other operations let them pass unwrapped.
        try {
            return s3FileSystem.listStatus(f, true);
        } catch (AmazonClientException e) {
            throw new IOException(e);
        }
    }

    @Override
    public FileStatus getFileStatus(Path f) throws IOException {
        try {
            return s3FileSystem.getFileStatus(f);
        } catch (AmazonClientException e) {
            throw new IOException(e);
        }
    }

    @Override
    public long getDefaultBlockSize() {
        // Read from configuration on each call, and used for every path.
        return ConfigurationUtils.getBlockSize(getConf());
    }

    @Override
    public long getDefaultBlockSize(Path f) {
        return getDefaultBlockSize();
    }

    @Override
    public void close() throws IOException {
        // Shutdown stops new tasks before the FileSystem close; tasks already queued may still
        // run.
        listeningExecutorService.shutdown();
        super.close();
    }
}
