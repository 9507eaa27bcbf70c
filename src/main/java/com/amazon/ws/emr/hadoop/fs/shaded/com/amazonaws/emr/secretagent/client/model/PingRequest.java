/*
 * Builds a parameterless GET to "/v1/ping" on the agent's base URI. Its reply type,
 * `PingResponse`, has no fields, so the call's outcome is the only signal.
 */
package com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model;

import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.executor.RequestExecutor;
import org.apache.http.client.utils.URIBuilder;

import java.net.URI;
import java.net.URISyntaxException;

public class PingRequest implements SecretAgentRequest<PingResponse> {
  @Override
  public URI getURI(URI baseUri) throws URISyntaxException {
    // The base URI's scheme, host and port are kept and its path is replaced.
    return new URIBuilder(baseUri).setPath("/v1/ping").build();
  }

  @Override
  public RequestExecutor.HttpVerb getHttpVerb() {
    return RequestExecutor.HttpVerb.GET;
  }

  @Override
  public boolean isPathOnly() {
    return true;
  }

  @Override
  public Class<PingResponse> getResponseType() {
    return PingResponse.class;
  }
}
