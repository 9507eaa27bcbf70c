/*
 * Contract each secret agent request implements so an executor can build its URI, choose the HTTP
 * verb and know the expected response class.
 */
package com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model;

import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.executor.RequestExecutor;

import java.net.URI;
import java.net.URISyntaxException;

public interface SecretAgentRequest<R> {
    URI getURI(final URI baseUri) throws URISyntaxException;

    boolean isPathOnly();

    RequestExecutor.HttpVerb getHttpVerb();

    Class<R> getResponseType();
}
