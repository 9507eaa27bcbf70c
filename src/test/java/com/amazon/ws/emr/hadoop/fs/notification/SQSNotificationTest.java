/*
 * Checks that an inconsistency reported through a NotificationDispatcher holding one SQSNotifier
 * arrives as a single JSON message in a fresh SQS queue. The constructor loads emrfs-site.xml and
 * turns SQS notification on. It sets a random queue name for each instance and a path report limit
 * of two. It then points an SQS client at the endpoint derived from that same configuration. The
 * test dispatches and reads the queue directly with that client, and the @After method deletes the
 * queue so no run leaves one behind.
 */
package com.amazon.ws.emr.hadoop.fs.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.QueueDoesNotExistException;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazon.ws.emr.hadoop.fs.util.AWSEndpointUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.junit.After;
import org.junit.Test;

public class SQSNotificationTest {

    private final Configuration conf = new Configuration();
    private final AmazonSQS sqs;
    /**
     * A random suffix gives each test instance its own queue, so messages from other runs cannot
     * be received here.
     */
    private final String queue = "test-" + UUID.randomUUID();

    public SQSNotificationTest() {
        conf.addResource("emrfs-site.xml");
        conf.setBoolean("fs.s3.consistent.notification.SQS", true);
        conf.set("fs.s3.consistent.notification.SQS.queueName", queue);
        // Two is below the three paths the test reports, which is what makes the message come out
        // truncated.
        conf.setInt("fs.s3.consistent.notification.SQS.pathReportLimit", 2);
        sqs = new AmazonSQSClient(new AWSStaticCredentialsProvider(new BasicAWSCredentials(
                conf.get("fs.s3.awsAccessKeyId"), conf.get("fs.s3.awsSecretAccessKey"))));
        // The endpoint is read from the same conf the notifier gets, so this client reads the
        // queue the notifier writes to.
        sqs.setEndpoint(AWSEndpointUtils.getEndpoint("sqs", conf));
    }

    @After
    public void deleteQueue() {
        // If the queue does not exist, the exception is ignored so cleanup does not hide the
        // test's own outcome.
        try {
            new SQSManager(sqs, conf, queue).deleteQueue();
        } catch (QueueDoesNotExistException ignored) {
        }
    }

    private NotificationDispatcher dispatcher() {
        NotificationDispatcher dispatcher = new NotificationDispatcher();
        // The test asserts no field that could carry the "j-unused" argument.
        dispatcher.addNotifiers(Collections.<Notifier>singletonList(new SQSNotifier(sqs, conf, "j-unused")));
        return dispatcher;
    }

    @Test
    public void inconsistencyArrivesInQueueWithPathsTruncated() {
        dispatcher().inconsistency(Notifier.Api.Rename, new Path("s3://b/src"), new Path("s3://b/dst"),
                Arrays.asList(new Path("s3://b/src/1"), new Path("s3://b/src/2"), new Path("s3://b/src/3")));

        String url = sqs.getQueueUrl(queue).getQueueUrl();
        // A one-second long poll gives the message time to appear; exactly one is expected.
        List<Message> messages = sqs.receiveMessage(new ReceiveMessageRequest(url).withWaitTimeSeconds(1))
                .getMessages();
        assertEquals(1, messages.size());
        JsonObject json = JsonParser.parseString(messages.get(0).getBody()).getAsJsonObject();
        assertEquals("Rename", json.get("api").getAsString());
        assertEquals("s3://b/src", json.get("arg0").getAsString());
        assertEquals("s3://b/dst", json.get("arg1").getAsString());
        // Three paths against a limit of two: the array keeps 2, truncated is true, and
        // numInconsistentPaths still records the full 3.
        assertEquals(2, json.getAsJsonArray("inconsistentPaths").size());
        assertTrue(json.get("truncated").getAsBoolean());
        assertEquals(3, json.get("numInconsistentPaths").getAsInt());
    }
}
