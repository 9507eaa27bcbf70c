package com.amazon.ws.emr.hadoop.fs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.ws.emr.hadoop.fs.consistency.exception.ConsistencyException;
import com.amazon.ws.emr.hadoop.fs.guice.S3CallOverriders;
import com.amazon.ws.emr.hadoop.fs.util.AWSEndpointUtils;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileContext;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.Test;

/**
 * The file system as Hadoop creates it for s3:// (core-site.xml on the test classpath names it),
 * with the consistent view on, against the stand-ins.
 */
public class EmrFileSystemTest {
    /**
     * JUnit makes a new instance for each test method, so the suffix gives every test its own
     * bucket, table and queue.
     */
    private final String suffix = UUID.randomUUID().toString().substring(0, 8);
    private final String bucket = "emrfs-" + suffix;
    private final String queue = "emrfs-" + suffix;
    private final Configuration conf = new Configuration();
    private final AmazonS3 s3;

    public EmrFileSystemTest() {
        // The credential keys that credentials() reads come from this resource or from the default
        // resources.
        conf.addResource("emrfs-site.xml");
        // Without this, FileSystem.get would hand back a cached instance and ignore settings that
        // a test changes later.
        conf.setBoolean("fs.s3.impl.disable.cache", true);
        conf.setBoolean("fs.s3.consistent", true);
        conf.set("fs.s3.consistent.metadata.tableName", "emrfs-" + suffix);
        // FIXED with a count of 2 and a period of 1 second is what the 2000 ms lower bound in the
        // missing-object test relies on.
        conf.set("fs.s3.consistent.retryPolicyType", "FIXED");
        conf.setInt("fs.s3.consistent.retryCount", 2);
        conf.setInt("fs.s3.consistent.retryPeriodSeconds", 1);
        conf.setBoolean("fs.s3.consistent.notification.SQS", true);
        conf.set("fs.s3.consistent.notification.SQS.queueName", queue);
        // 5 MiB is the smallest part size getMultipartPartSize allows. At that size, the 11 MiB
        // test file spans three parts: 5 + 5 + 1.
        conf.setLong("fs.s3n.multipart.uploads.split.size", 5 * 1024 * 1024);
        AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard().withCredentials(credentials());
        S3CallOverriders.getS3CallOverriders(conf, null).forEach(overrider -> overrider.accept(builder));
        s3 = builder.build();
        s3.createBucket(bucket);
    }

    private AWSStaticCredentialsProvider credentials() {
        return new AWSStaticCredentialsProvider(
            new BasicAWSCredentials(conf.get("fs.s3.awsAccessKeyId"), conf.get("fs.s3.awsSecretAccessKey")));
    }

    private FileSystem fileSystem() throws IOException {
        // With caching off, each call builds a new instance from conf as it stands at that moment.
        return FileSystem.get(URI.create("s3://" + bucket + "/"), conf);
    }

    private Path path(String key) {
        return new Path("s3://" + bucket + "/" + key);
    }

    private static void write(FileSystem fs, Path path, byte[] data) throws IOException {
        try (FSDataOutputStream out = fs.create(path)) {
            out.write(data);
        }
    }

    private static byte[] read(FileSystem fs, Path path) throws IOException {
        try (FSDataInputStream in = fs.open(path)) {
            return IOUtils.toByteArray(in);
        }
    }

    @Test
    public void writesAndReadsFilesSmallAndAboveThePartSize() throws IOException {
        FileSystem fs = fileSystem();
        write(fs, path("small.txt"), "hello".getBytes());
        assertEquals("hello", new String(read(fs, path("small.txt"))));

        // 11 MiB is above the part size. Seeking to 6 MiB then reads a byte inside the second 5
        // MiB part.
        byte[] large = new byte[11 * 1024 * 1024];
        new Random(7).nextBytes(large);
        write(fs, path("large.bin"), large);
        assertArrayEquals(large, read(fs, path("large.bin")));
        assertEquals(large.length, fs.getFileStatus(path("large.bin")).getLen());
        try (FSDataInputStream in = fs.open(path("large.bin"))) {
            in.seek(6 * 1024 * 1024);
            // The cast is needed because read returns the byte as an int from 0 to 255, while the
            // array holds signed bytes.
            assertEquals(large[6 * 1024 * 1024], (byte) in.read());
        }
    }

    @Test
    public void mkdirsListRenameAndDelete() throws IOException {
        FileSystem fs = fileSystem();
        assertTrue(fs.mkdirs(path("a/b")));
        write(fs, path("a/b/f.txt"), "f".getBytes());
        // Listing is one level deep, so a yields only the directory b and not f.txt.
        FileStatus[] listed = fs.listStatus(path("a"));
        assertEquals(1, listed.length);
        assertTrue(listed[0].isDirectory());

        assertTrue(fs.rename(path("a/b/f.txt"), path("a/b/g.txt")));
        // Renaming a directory carries its child along, which is why g.txt is read under a/c.
        assertTrue(fs.rename(path("a/b"), path("a/c")));
        assertFalse(fs.exists(path("a/b")));
        assertEquals("f", new String(read(fs, path("a/c/g.txt"))));

        assertTrue(fs.delete(path("a"), true));
        assertFalse(fs.exists(path("a/c/g.txt")));
        assertFalse(fs.exists(path("a")));
    }

    @Test
    public void objectMissingFromS3IsRetriedThrownAndReported() throws IOException {
        FileSystem fs = fileSystem();
        write(fs, path("dir/gone.txt"), "x".getBytes());
        write(fs, path("dir/kept.txt"), "x".getBytes());
        // The raw client removes the object from S3 only, so the metadata still records it: this
        // is the inconsistency the file system must detect.
        s3.deleteObject(bucket, "dir/gone.txt");

        long start = System.currentTimeMillis();
        try {
            fs.getFileStatus(path("dir/gone.txt"));
            fail("no inconsistency found");
        } catch (ConsistencyException e) {
            assertEquals(path("dir/gone.txt"), e.getPaths().get(0));
        }
        // With the FIXED policy, two retries one second apart mean at least 2 × 1000 = 2000 ms
        // pass before the exception is thrown.
        assertTrue("two retries a second apart", System.currentTimeMillis() - start >= 2000);

        AmazonSQS sqs = new AmazonSQSClient(credentials());
        // The reading client uses the same endpoint lookup that applies to the queue named in
        // conf.
        sqs.setEndpoint(AWSEndpointUtils.getEndpoint("sqs", conf));
        List<Message> messages = sqs.receiveMessage(
            new ReceiveMessageRequest(sqs.getQueueUrl(queue).getQueueUrl()).withWaitTimeSeconds(1)).getMessages();
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).getBody().contains("\"api\":\"GetFileStatus\""));
        // The queue is removed here because notifications are switched off from the next step on.
        sqs.deleteQueue(sqs.getQueueUrl(queue).getQueueUrl());

        conf.setBoolean("fs.s3.consistent.notification.SQS", false);
        // From here there are no reports and no retries, so each inconsistency is thrown at once.
        conf.set("fs.s3.consistent.retryPolicyType", "NONE");
        write(fs, path("top.txt"), "x".getBytes());
        s3.deleteObject(bucket, "top.txt");
        for (String fastList : new String[] {"true", "false"}) {
            conf.set("fs.s3.consistent.fastList", fastList);
            try {
                // fileSystem() is called in each round so that the instance is built with the
                // current fastList value.
                fileSystem().listStatus(path(""));
                fail("no inconsistency found at the root");
            } catch (ConsistencyException e) {
                // Only top.txt is reported. gone.txt sits under dir, not at the root, and the root
                // listing does not descend into dir.
                assertEquals(Collections.singletonList(path("top.txt")), e.getPaths());
            }
        }

        // In lenient mode, listing skips the missing object and returns only kept.txt, while
        // opening it fails as an ordinary FileNotFoundException.
        conf.setBoolean("fs.s3.consistent.throwExceptionOnInconsistency", false);
        FileSystem lenient = fileSystem();
        assertEquals(path("dir/kept.txt"), lenient.listStatus(path("dir"))[0].getPath());
        try {
            lenient.open(path("dir/gone.txt"));
            fail("missing object opened");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void retryPolicyTypeDecidesHowLongAnInconsistencyIsRetried() throws IOException {
        conf.setBoolean("fs.s3.consistent.notification.SQS", false);
        write(fileSystem(), path("gone.txt"), "x".getBytes());
        s3.deleteObject(bucket, "gone.txt");
        // With one retry, NONE must fail within a second, while EXPONENTIAL must take at least 500
        // ms, so the policy type alone accounts for the difference.
        conf.setInt("fs.s3.consistent.retryCount", 1);
        conf.set("fs.s3.consistent.retryPolicyType", "NONE");
        assertTrue(millisUntilInconsistency(fileSystem()) < 1000);
        conf.set("fs.s3.consistent.retryPolicyType", "EXPONENTIAL");
        assertTrue(millisUntilInconsistency(fileSystem()) >= 500);
    }

    private long millisUntilInconsistency(FileSystem fs) throws IOException {
        // Measures wall time from the call until the expected ConsistencyException. A normal
        // return reaches fail, and its AssertionError is not caught here.
        long start = System.currentTimeMillis();
        try {
            fs.getFileStatus(path("gone.txt"));
            fail("no inconsistency found");
        } catch (ConsistencyException expected) {
        }
        return System.currentTimeMillis() - start;
    }

    @Test
    public void fileContextListsAndReadsThroughTheDelegate() throws IOException {
        write(fileSystem(), path("fc/one.txt"), "one".getBytes());
        // Going through FileContext must list and read the same object that the FileSystem wrote.
        FileContext fc = FileContext.getFileContext(URI.create("s3://" + bucket + "/"), conf);
        FileStatus[] listed = fc.util().listStatus(path("fc"));
        assertEquals(path("fc/one.txt"), listed[0].getPath());
        try (FSDataInputStream in = fc.open(path("fc/one.txt"))) {
            assertEquals("one", IOUtils.toString(in, "UTF-8"));
        }
    }
}
