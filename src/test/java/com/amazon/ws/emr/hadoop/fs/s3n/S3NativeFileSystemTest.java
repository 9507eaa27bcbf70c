/*
 * Checks that the s3 scheme, loaded through Hadoop's FileSystem.get from emrfs-site.xml with a
 * unique metadata table name, yields an EmrFileSystem. That file system must create, rename, list,
 * read and recursively delete a file without the DynamoDB table ever appearing. The bucket is made
 * beforehand with a plain S3 client configured by the same overriders. At the end, a DynamoDB
 * client on the endpoint read from conf checks the table list.
 */
package com.amazon.ws.emr.hadoop.fs.s3n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.ws.emr.hadoop.fs.EmrFileSystem;
import com.amazon.ws.emr.hadoop.fs.guice.S3CallOverriders;
import com.amazon.ws.emr.hadoop.fs.util.AWSEndpointUtils;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import java.io.IOException;
import java.net.URI;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.Test;

/**
 * The s3:// file system as Hadoop creates it with the consistent view off (the default).
 */
public class S3NativeFileSystemTest {

    @Test
    public void worksOnS3AloneWithoutTouchingTheMetadataStore() throws IOException {
        // Eight characters of a random UUID keep the bucket and table names unique between runs.
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        String table = "plain-" + suffix;
        AWSStaticCredentialsProvider credentials =
            new AWSStaticCredentialsProvider(new BasicAWSCredentials("k", "s"));
        Configuration conf = new Configuration();
        conf.addResource("emrfs-site.xml");
        // Turning off the cache makes FileSystem.get build a new instance from this conf instead
        // of returning one cached under the same scheme with other settings.
        conf.setBoolean("fs.s3.impl.disable.cache", true);
        // A unique table name means the final check cannot be fooled by a table another run left
        // behind.
        conf.set("fs.s3.consistent.metadata.tableName", table);
        AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard().withCredentials(credentials);
        S3CallOverriders.getS3CallOverriders(conf, null).forEach(overrider -> overrider.accept(builder));
        builder.build().createBucket("plain-" + suffix);
        FileSystem fs = FileSystem.get(URI.create("s3://plain-" + suffix + "/"), conf);
        assertTrue(fs instanceof EmrFileSystem);

        Path file = new Path("/d/f.txt");
        try (FSDataOutputStream out = fs.create(file)) {
            out.write("plain".getBytes());
        }
        // Renaming the parent directory must carry f.txt along, which the listing and read below
        // verify.
        assertTrue(fs.rename(new Path("/d"), new Path("/e")));
        // Listed paths come back fully qualified with scheme and bucket, not in the relative form
        // used to create them.
        assertEquals(new Path("s3://plain-" + suffix + "/e/f.txt"), fs.listStatus(new Path("/e"))[0].getPath());
        try (FSDataInputStream in = fs.open(new Path("/e/f.txt"))) {
            assertEquals("plain", IOUtils.toString(in, "UTF-8"));
        }
        // The true flag makes the delete recursive, which is needed because /e still holds f.txt.
        assertTrue(fs.delete(new Path("/e"), true));
        assertFalse(fs.exists(new Path("/e/f.txt")));

        // The configured table must be absent after all these operations, showing none of them
        // reached the metadata store.
        assertFalse(AmazonDynamoDBClientBuilder.standard()
            .withCredentials(credentials)
            .withEndpointConfiguration(new EndpointConfiguration(AWSEndpointUtils.getEndpoint("dynamodb", conf), "us-east-1"))
            .build().listTables().getTableNames().contains(table));
    }
}
