/*
 * Sends a SecretAgentRequest and returns an Envelope typed by that request's response type,
 * throwing SecretAgentClientException on failure. HttpVerb lists the four methods
 * HttpRequestExecutor maps to HTTP requests.
 */
package com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.executor;

import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.Envelope;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.SecretAgentClientException;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.SecretAgentRequest;

public interface RequestExecutor {
    <T> Envelope<T> executeRequest(SecretAgentRequest<T> request) throws SecretAgentClientException;

    public static enum HttpVerb {
        GET,
        POST,
        PUT,
        DELETE
    }
}
