/*
 * Describes a GET that carries no fields of its own. getURI sets a fixed path under the base URI,
 * isPathOnly returns true, and getResponseType names TemporaryCredentials as the type the answer's
 * body maps to.
 */
package com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model;

import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.executor.RequestExecutor;
import org.apache.http.client.utils.URIBuilder;

import java.net.URI;
import java.net.URISyntaxException;

import lombok.Builder;
import lombok.Value;

/**
 * Asks for the credentials stored for the Glue metadata (see StoreUserCredentialRequest's
 * metadataCredentials).
 */
@Value
@Builder
public class GetTemporaryCredentialsForMetadataRequest implements SecretAgentRequest<TemporaryCredentials> {

    @Override
    public URI getURI(URI baseUri) throws URISyntaxException {
        return new URIBuilder(baseUri).setPath("/v1/awsLakeFormation/getTemporaryCredentialsForMetadata").build();
    }

    @Override
    public RequestExecutor.HttpVerb getHttpVerb() {
        return RequestExecutor.HttpVerb.GET;
    }

    @Override
    public boolean isPathOnly() {
        // This returns true, where GetSecretRequest returns false. With no fields, the fixed path
        // is all this request holds.
        return true;
    }

    @Override
    public Class<TemporaryCredentials> getResponseType() {
        return TemporaryCredentials.class;
    }
}
