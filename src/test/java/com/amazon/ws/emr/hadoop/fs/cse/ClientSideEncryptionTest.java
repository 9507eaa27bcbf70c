package com.amazon.ws.emr.hadoop.fs.cse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.ws.emr.hadoop.fs.guice.S3CallOverriders;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.EncryptionMaterials;
import com.amazonaws.services.s3.model.EncryptionMaterialsProvider;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.Test;

/**
 * Client-side encryption through the s3:// file system as Hadoop creates it.
 */
public class ClientSideEncryptionTest {
    private static final String PLAIN_TEXT = "the plain text";

    /**
     * The materials a user names in fs.s3.cse.encryptionMaterialsProvider: here one fixed key.
     */
    public static class FixedKeyMaterials implements EncryptionMaterialsProvider {
        /**
         * One fixed AES key for every request. Both getters return this same instance whatever
         * description is asked for, and refresh does nothing. The class is public and static with
         * an implicit no-argument constructor, as it is named by class only.
         */
        private final EncryptionMaterials materials =
            new EncryptionMaterials(new SecretKeySpec("0123456789abcdef".getBytes(), "AES"));

        @Override
        public EncryptionMaterials getEncryptionMaterials(Map<String, String> materialsDescription) {
            return materials;
        }

        @Override
        public EncryptionMaterials getEncryptionMaterials() {
            return materials;
        }

        @Override
        public void refresh() {
        }
    }

    /**
     * Materials whose key the caller may not use.
     */
    public static class RefusedKeyMaterials extends FixedKeyMaterials {
        /**
         * Only the description-taking getter refuses, so the no-argument getter still returns the
         * fixed materials.
         */
        @Override
        public EncryptionMaterials getEncryptionMaterials(Map<String, String> materialsDescription) {
            throw new SecurityException("access to the key denied");
        }
    }

    @Test
    public void writesEncryptedAndReadsAndListsThePlainText() throws IOException {
        // A random suffix gives each run its own bucket.
        String bucket = "cse-" + UUID.randomUUID().toString().substring(0, 8);
        Configuration conf = new Configuration();
        conf.addResource("emrfs-site.xml");
        // With the cache off, each FileSystem.get builds a new instance from conf. This lets the
        // second get below see the refusing provider instead of reusing the first file system.
        conf.setBoolean("fs.s3.impl.disable.cache", true);
        conf.setBoolean("fs.s3.cse.enabled", true);
        conf.setClass("fs.s3.cse.encryptionMaterialsProvider", FixedKeyMaterials.class, EncryptionMaterialsProvider.class);
        // 5 << 20 is 5,242,880 bytes, and the 6 << 20 = 6,291,456-byte file below exceeds it.
        conf.setLong("fs.s3n.multipart.uploads.split.size", 5 << 20);
        AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard().withCredentials(
            new AWSStaticCredentialsProvider(new BasicAWSCredentials("k", "s")));
        // The plain builder receives the same overrides conf yields for the file system's own S3
        // client.
        S3CallOverriders.getS3CallOverriders(conf, null).forEach(overrider -> overrider.accept(builder));
        AmazonS3 plainS3 = builder.build();
        plainS3.createBucket(bucket);

        FileSystem fs = FileSystem.get(URI.create("s3://" + bucket + "/"), conf);
        Path file = new Path("/secret/file.txt");
        try (FSDataOutputStream out = fs.create(file)) {
            out.write(PLAIN_TEXT.getBytes());
        }

        // Reads the raw stored bytes without decryption; the S3 key has no leading slash.
        String stored = plainS3.getObjectAsString(bucket, "secret/file.txt");
        assertFalse(stored.contains(PLAIN_TEXT));
        try (FSDataInputStream in = fs.open(file)) {
            assertEquals(PLAIN_TEXT, IOUtils.toString(in, "UTF-8"));
        }
        // Both listStatus and getFileStatus must report the plain-text length, 14, not the size of
        // the stored object.
        assertEquals(PLAIN_TEXT.length(), fs.listStatus(new Path("/secret"))[0].getLen());
        assertEquals(PLAIN_TEXT.length(), fs.getFileStatus(file).getLen());

        // Above the part size a rename copies in parts, which must keep the source's envelope.
        byte[] big = new byte[6 << 20];
        // Seed 1 makes the contents repeatable.
        new Random(1).nextBytes(big);
        Path bigFile = new Path("/secret/big.bin");
        try (FSDataOutputStream out = fs.create(bigFile)) {
            out.write(big);
        }
        Path renamed = new Path("/secret/renamed.bin");
        assertTrue(fs.rename(bigFile, renamed));
        try (FSDataInputStream in = fs.open(renamed)) {
            assertArrayEquals(big, IOUtils.toByteArray(in));
        }
        assertEquals(big.length, fs.getFileStatus(renamed).getLen());

        // An upload that fails in the background fails close(): here the key is refused.
        conf.setClass("fs.s3.cse.encryptionMaterialsProvider", RefusedKeyMaterials.class, EncryptionMaterialsProvider.class);
        // close() must throw an IOException even though nothing was written to the stream.
        FSDataOutputStream refused = FileSystem.get(URI.create("s3://" + bucket + "/"), conf).create(new Path("/refused.txt"));
        try {
            refused.close();
            fail("close() returned after a failed upload");
        } catch (IOException expected) {
        }
    }
}
