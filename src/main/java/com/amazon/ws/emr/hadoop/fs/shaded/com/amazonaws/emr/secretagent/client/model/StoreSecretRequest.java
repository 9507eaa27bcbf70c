/*
 * Request to store a secret as a POST to a path named after the secret, whose response type is
 * StoreSecretResponse; flags and user names travel as fields exposed by Lombok getters.
 */
package com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model;

import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.executor.RequestExecutor;
import org.apache.http.client.utils.URIBuilder;

import java.net.URI;
import java.net.URISyntaxException;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@EqualsAndHashCode
@Builder
@ToString
public class StoreSecretRequest implements SecretAgentRequest<StoreSecretResponse> {
    /**
     * Left null by the no-args constructor, yet getURI reads its name.
     */
    private Secret secret;
    @Nullable private boolean versioned;
    @Nullable private String requestingUser;
    boolean enableUserAuthenticatedNamespaces;
    private String usernameThatCreatedSecret;

    @Override
    public URI getURI(URI baseUri) throws URISyntaxException {
        // Replaces any path on the base URI while keeping its scheme, host and port; secret must
        // be set, since its name is read here.
        return new URIBuilder(baseUri).setPath(String.format("/v1/secrets/%s", secret.getName())).build();
    }

    @Override
    public RequestExecutor.HttpVerb getHttpVerb() {
        return RequestExecutor.HttpVerb.POST;
    }

    @Override
    public boolean isPathOnly() {
        return false;
    }

    @Override
    public Class<StoreSecretResponse> getResponseType() {
        return StoreSecretResponse.class;
    }
}
