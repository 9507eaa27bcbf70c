package com.amazon.ws.emr.hadoop.fs.notification;

import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.hadoop.conf.Configuration;

/**
 * Reads and deletes an SQS queue of this file system's notifications (emrfs read-sqs and delete-sqs).
 *
 */
public class SQSManager {

    private final AmazonSQS sqs;
    private final String queueName;

    /**
     * @param sqs the SQS client
     * @param conf configuration (not read)
     * @param queueName the queue to read or delete
     */
    public SQSManager(AmazonSQS sqs, Configuration conf, String queueName) {
        this.sqs = sqs;
        this.queueName = queueName;
    }

    /**
     * Prints the body of every message in the queue, one a line, and deletes the messages.
     */
    public void dump() throws IOException {
        dump(new OutputStreamWriter(System.out, StandardCharsets.UTF_8));
    }

    /**
     * Writes the body of every message in the queue to a file, one a line, and deletes the messages.
     */
    public void dump(String file) throws IOException {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            dump(out);
        }
    }

    /**
     * Deletes the queue.
     */
    public void deleteQueue() {
        sqs.deleteQueue(sqs.getQueueUrl(queueName).getQueueUrl());
    }

    private void dump(Writer out) throws IOException {
        String queueUrl = sqs.getQueueUrl(queueName).getQueueUrl();
        ReceiveMessageRequest request = new ReceiveMessageRequest(queueUrl)
                .withMaxNumberOfMessages(10).withWaitTimeSeconds(1);
        List<Message> messages;
        while (!(messages = sqs.receiveMessage(request).getMessages()).isEmpty()) {
            for (Message message : messages) {
                out.write(message.getBody());
                out.write(System.lineSeparator());
            }
            // Written before deleted, so a failed write loses no message
            out.flush();
            for (Message message : messages) {
                sqs.deleteMessage(queueUrl, message.getReceiptHandle());
            }
        }
    }
}
