/*
 * Installs the collector from EmrMetricCollector.Factory as the AWS SDK's metric collector, makes
 * S3 and DynamoDB calls against the endpoints in emrfs-site.xml, and checks the lines written to
 * the temporary metrics file. Successful calls must record a delay per service and operation, S3
 * upload throughput, and DynamoDB write units from the consumed capacity each response returns. A
 * failed call must record its delay with the exception class and request id. The collector is
 * removed after each test.
 */
package com.amazon.ws.emr.hadoop.fs.metrics;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.ws.emr.hadoop.fs.util.AWSEndpointUtils;
import com.amazon.ws.emr.hadoop.fs.util.AWSRegionUtils;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.metrics.AwsSdkMetrics;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemRequest;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.PutRequest;
import com.amazonaws.services.dynamodbv2.model.ResourceNotFoundException;
import com.amazonaws.services.dynamodbv2.model.ReturnConsumedCapacity;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;
import com.amazonaws.services.dynamodbv2.util.TableUtils;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EmrMetricCollectorTest {

    private final Configuration conf = new Configuration();
    /**
     * A new UUID per test instance names both the bucket and the table, so in the failing-call
     * test the table never exists.
     */
    private final String name = "metrics-" + UUID.randomUUID();
    private Path saved;

    @Before
    public void handCollectorToSdk() throws Exception {
        conf.addResource("emrfs-site.xml");
        saved = Files.createTempFile("metrics", ".log");
        System.setProperty("metrics.saver.file", saved.toString());
        // AwsSdkMetrics holds the collector for every SDK client in the JVM, which is why
        // takeCollectorBack undoes it after each test.
        AwsSdkMetrics.setMetricCollector(new EmrMetricCollector.Factory().getInstance());
    }

    @After
    public void takeCollectorBack() {
        // Disabling drops the installed collector, so SDK calls made by later tests go unrecorded.
        AwsSdkMetrics.disableMetrics();
    }

    @Test
    public void s3AndDynamoDbCallsRecordLatencyThroughputAndCapacity() throws Exception {
        AmazonS3 s3 = AmazonS3ClientBuilder.standard().withCredentials(credentials())
                .withPathStyleAccessEnabled(true).withEndpointConfiguration(endpoint("s3")).build();
        s3.createBucket(name);
        s3.putObject(name, "key", "hello");

        AmazonDynamoDB ddb = dynamoDb();
        ddb.createTable(new CreateTableRequest(name, Collections.singletonList(new KeySchemaElement("k", KeyType.HASH)))
                .withAttributeDefinitions(new AttributeDefinition("k", "S"))
                .withProvisionedThroughput(new ProvisionedThroughput(1L, 1L)));
        // Waits up to 10,000 ms, checking every 100 ms, until the table is ACTIVE, since writes to
        // a table still being created are rejected.
        TableUtils.waitUntilActive(ddb, name, 10000, 100);
        // TOTAL makes DynamoDB return consumed capacity, which is what the collector turns into
        // DdbWriteUnit lines.
        ddb.putItem(new PutItemRequest(name, Collections.singletonMap("k", new AttributeValue("a")))
                .withReturnConsumedCapacity(ReturnConsumedCapacity.TOTAL));
        // A batch result gives one consumed capacity per table, in a list.
        ddb.batchWriteItem(new BatchWriteItemRequest(Collections.singletonMap(name, Arrays.asList(
                new WriteRequest(new PutRequest(Collections.singletonMap("k", new AttributeValue("b")))),
                new WriteRequest(new PutRequest(Collections.singletonMap("k", new AttributeValue("c")))))))
                .withReturnConsumedCapacity(ReturnConsumedCapacity.TOTAL));

        List<String> lines = Files.readAllLines(saved);
        assertRecorded(lines, "AmazonS3PutObjectDelay\t\\d+");
        assertRecorded(lines, "S3UploadThroughput\t\\d+");
        assertRecorded(lines, "AmazonDynamoDBv2PutItemDelay\t\\d+");
        // One put of a small item costs 1 write unit; the batch's two small puts sum to 2 in its
        // single per-table entry.
        assertRecorded(lines, "DdbWriteUnitPutItem\t1");
        assertRecorded(lines, "DdbWriteUnitBatchWriteItem\t2");
    }

    @Test
    public void failedCallRecordsLatencyWithExceptionClassAndRequestId() throws Exception {
        Map<String, AttributeValue> key = Collections.singletonMap("k", new AttributeValue("a"));
        try {
            // The table named here was never created, so DynamoDB answers
            // ResourceNotFoundException.
            dynamoDb().getItem(new GetItemRequest(name, key));
            fail("missing table answered");
        } catch (ResourceNotFoundException e) {
            // The expected line holds the delay, then "class " and the class name as
            // Class.toString gives it, then the request id from the caught exception.
            assertRecorded(Files.readAllLines(saved), "AmazonDynamoDBv2GetItemDelay\t\\d+\tclass "
                    + ResourceNotFoundException.class.getName() + "\t" + e.getRequestId());
        }
    }

    private AmazonDynamoDB dynamoDb() {
        return AmazonDynamoDBClientBuilder.standard().withCredentials(credentials())
                .withEndpointConfiguration(endpoint("dynamodb")).build();
    }

    private AWSStaticCredentialsProvider credentials() {
        return new AWSStaticCredentialsProvider(new BasicAWSCredentials(
                conf.get("fs.s3.awsAccessKeyId"), conf.get("fs.s3.awsSecretAccessKey")));
    }

    private EndpointConfiguration endpoint(String service) {
        return new EndpointConfiguration(AWSEndpointUtils.getEndpoint(service, conf),
                AWSRegionUtils.getRegion(conf).getName());
    }

    /**
     * Passes if any line matches the whole regex; on failure the message shows every line.
     */
    private static void assertRecorded(List<String> lines, String regex) {
        assertTrue(regex + " not in " + lines, lines.stream().anyMatch(l -> l.matches(regex)));
    }
}
