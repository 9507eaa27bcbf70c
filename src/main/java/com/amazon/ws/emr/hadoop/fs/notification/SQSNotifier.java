package com.amazon.ws.emr.hadoop.fs.notification;

import com.amazonaws.services.sqs.AmazonSQS;
import com.google.gson.Gson;

import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

/**
 * Sends each inconsistency as an {@link InconsistencySQSMessage} in JSON to an SQS queue, creating
 * the queue on the first message.
 *
 */
public class SQSNotifier implements Notifier {

    private static final String ENABLED = "fs.s3.consistent.notification.SQS";
    public static final String QUEUE_NAME = "fs.s3.consistent.notification.SQS.queueName";

    private final Gson gson = new Gson();
    private final AmazonSQS sqs;
    private final Configuration conf;
    private final String queueName;
    private String queueUrl;

    /**
     * @param sqs the SQS client, pointed at the endpoint of fs.s3.consistent.notification.SQS.endpoint
     * @param conf configuration
     * @param jobFlowId the cluster id, naming the queue unless the configuration names it
     */
    public SQSNotifier(AmazonSQS sqs, Configuration conf, String jobFlowId) {
        this.sqs = sqs;
        this.conf = conf;
        this.queueName = conf.getTrimmed(QUEUE_NAME, getDefaultQueueName(jobFlowId));
    }

    /**
     * @return true if inconsistencies are to be sent to SQS (off by default)
     */
    public static boolean isEnabled(Configuration conf) {
        return conf.getBoolean(ENABLED, false);
    }

    /**
     * @return the queue name used for the cluster when none is configured
     */
    public static String getDefaultQueueName(String jobFlowId) {
        return "Inconsistency-" + jobFlowId;
    }

    @Override
    public void inconsistency(Api api, Path path, Path secondPath, List<Path> inconsistentPaths) {
        String body = gson.toJson(new InconsistencySQSMessage(conf, api, path, secondPath, inconsistentPaths));
        sqs.sendMessage(getQueueUrl(), body);
    }

    private synchronized String getQueueUrl() {
        if (queueUrl == null) {
            queueUrl = sqs.createQueue(queueName).getQueueUrl();
        }
        return queueUrl;
    }
}
