/*
 * Describes a GET that reads one secret for the agent client. getURI puts the name into the path
 * under the base URI, and getResponseType names Secret as the type of the answer. isPathOnly
 * returns false, while GetTemporaryCredentialsForMetadataRequest returns true.
 */
package com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model;

import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.executor.RequestExecutor;
import org.apache.http.client.utils.URIBuilder;

import java.net.URI;
import java.net.URISyntaxException;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Value;

/**
 * Reads a secret by name. A null version asks for the latest one.
 */
@Value
@Builder
public class GetSecretRequest implements SecretAgentRequest<Secret> {
    String secretName;
    @Nullable String usernameThatCreatedSecret;
    @Nullable String version;

    @Override
    public URI getURI(URI baseUri) throws URISyntaxException {
        // setPath replaces any path baseUri already had. For secretName "db" the result is
        // baseUri's scheme and host with the path /v1/secrets/db. The version and username fields
        // are not put into the URI here.
        return new URIBuilder(baseUri).setPath(String.format("/v1/secrets/%s", secretName)).build();
    }

    @Override
    public RequestExecutor.HttpVerb getHttpVerb() {
        return RequestExecutor.HttpVerb.GET;
    }

    @Override
    public boolean isPathOnly() {
        return false;
    }

    @Override
    public Class<Secret> getResponseType() {
        return Secret.class;
    }
}
