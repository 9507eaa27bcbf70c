/*
 * The operations both Hadoop-facing file systems forward to. S3NativeFileSystem always passes true
 * for the flags. After an inconsistency with exceptions turned off, S3NativeFileSystem2 repeats
 * rename, delete and listStatus with false.
 */
package com.amazon.ws.emr.hadoop.fs.s3n2;

import com.amazon.ws.emr.hadoop.fs.consistency.FileStatusExt;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.Progressable;

/**
 * The S3 operations S3NativeFileSystem2 hands on, each wrapped by the consistency retry policy.
 */
public interface S3FileSystem {
    FSDataInputStream open(Path f, int bufferSize, boolean throwOnInconsistency) throws IOException;

    FSDataOutputStream create(Path f, boolean overwrite, Progressable progress, FileSystem.Statistics statistics)
        throws IOException;

    void rename(Path src, Path dst, boolean throwOnException) throws IOException;

    boolean delete(Path f, boolean recursive, boolean throwOnException) throws IOException;

    void mkdirs(Path f) throws IOException;

    /**
     * FileStatusExt is returned; callers hand it on as a plain FileStatus.
     */
    FileStatusExt[] listStatus(Path f, boolean throwOnInconsistency) throws IOException;

    FileStatusExt getFileStatus(Path f) throws IOException;
}
