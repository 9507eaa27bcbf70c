/*
 * Exercises S3ObjectListing, which turns paged S3 listings into one iterable of pairs. It runs
 * against the standard AmazonS3 client with V1 ListObjectsRequest and against the AmazonS3Lite
 * client with ListObjectsV2Request. A class-level setup creates a random bucket holding five empty
 * objects. Every request asks for two keys per page, so the listing must follow continuation
 * across pages. Each pair holds either an object summary or a common-prefix string, and keys
 * flattens both into plain strings for comparison.
 */
package com.amazon.ws.emr.hadoop.fs.s3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import com.amazon.ws.emr.hadoop.fs.guice.S3CallOverriders;
import com.amazon.ws.emr.hadoop.fs.s3.lite.AmazonS3Lite;
import com.amazon.ws.emr.hadoop.fs.s3.lite.AmazonS3LiteClients;
import com.amazon.ws.emr.hadoop.fs.s3.lite.configuration.S3Configuration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hadoop.conf.Configuration;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs against the S3 stand-in named in emrfs-site.xml. */
public class S3ObjectListingTest {
    /**
     * Already in lexicographic order, the order S3 lists keys in, so an unfolded listing can be
     * compared to this list directly.
     */
    private static final List<String> KEYS = Arrays.asList("a/1", "a/2", "b", "c/1", "d");
    private static AmazonS3 s3;
    private static AmazonS3Lite s3Lite;
    private static String bucket;

    @BeforeClass
    public static void putObjects() {
        Configuration conf = new Configuration();
        conf.addResource("emrfs-site.xml");
        AWSCredentialsProvider credentials = new AWSStaticCredentialsProvider(new BasicAWSCredentials(
                conf.get("fs.s3.awsAccessKeyId"), conf.get("fs.s3.awsSecretAccessKey")));
        AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard().withCredentials(credentials);
        // The configured overriders are applied to the builder before build, and the same set goes
        // to the lite client so both clients are set up from one conf.
        S3CallOverriders.getS3CallOverriders(conf, null).forEach(overrider -> overrider.accept(builder));
        s3 = builder.build();
        s3Lite = AmazonS3LiteClients.defaultFactory().clientBuilder()
                .s3Configuration(S3Configuration.builder().awsCredentialsProvider(credentials).build())
                .overriders(S3CallOverriders.getS3CallOverriders(conf, null))
                .build();
        bucket = "listing-" + UUID.randomUUID();
        s3.createBucket(bucket);
        // Empty bodies suffice because only keys are listed.
        KEYS.forEach(key -> s3.putObject(bucket, key, ""));
    }

    private static List<String> keys(Iterable<Pair<S3ObjectSummary, String>> listing) {
        List<String> keys = new ArrayList<>();
        for (Pair<S3ObjectSummary, String> entry : listing) {
            // A null left side means the entry is a common prefix, whose text is on the right.
            keys.add(entry.getLeft() != null ? entry.getLeft().getKey() : entry.getRight());
        }
        return keys;
    }

    private static ListObjectsRequest request(String delimiter, String marker) {
        // Two keys per page forces several pages: the five keys need three pages without a
        // delimiter.
        return new ListObjectsRequest().withBucketName(bucket).withDelimiter(delimiter).withMarker(marker).withMaxKeys(2);
    }

    private static ListObjectsV2Request requestV2(String prefix, String delimiter) {
        return new ListObjectsV2Request().withBucketName(bucket).withPrefix(prefix).withDelimiter(delimiter).withMaxKeys(2);
    }

    @Test
    public void listsEveryPageWithAndWithoutDelimiter() {
        // With "/" as delimiter, a/1 and a/2 fold into a/ and c/1 into c/, leaving four entries.
        List<String> folded = Arrays.asList("a/", "b", "c/", "d");
        // The third constructor argument is an end key; null lists to the end of the bucket.
        assertEquals(KEYS, keys(new S3ObjectListing(s3, request(null, null), null)));
        assertEquals(folded, keys(new S3ObjectListing(s3, request("/", null), null)));
        assertEquals(KEYS, keys(new S3ObjectListing(s3Lite, requestV2(null, null))));
        assertEquals(folded, keys(new S3ObjectListing(s3Lite, requestV2(null, "/"))));
    }

    @Test
    public void endKeyIsTheLastListedAndTheNextListingStartsAfterIt() {
        // End key b is inclusive: the listing stops after b, and a V1 listing with marker b
        // resumes at c/1, so the two halves cover every key once.
        assertEquals(Arrays.asList("a/1", "a/2", "b"), keys(new S3ObjectListing(s3, request(null, null), "b")));
        assertEquals(Arrays.asList("c/1", "d"), keys(new S3ObjectListing(s3, request(null, "b"), null)));
        // With a delimiter the end key is matched against folded entries, so a/ is listed and
        // nothing after it.
        assertEquals(Arrays.asList("a/"), keys(new S3ObjectListing(s3, request("/", null), "a/")));
        // An end key that sorts before every key, as "0" does before "a/1", yields an empty
        // listing.
        assertTrue(new S3ObjectListing(s3, request(null, null), "0").isEmpty());
    }

    @Test
    public void isEmptyOnlyWhenNothingIsUnderThePrefix() {
        // A prefix with no objects under it is empty even with a delimiter; c/ holds c/1, so that
        // listing is not.
        assertTrue(new S3ObjectListing(s3Lite, requestV2("none/", "/")).isEmpty());
        assertFalse(new S3ObjectListing(s3Lite, requestV2("c/", "/")).isEmpty());
    }
}
