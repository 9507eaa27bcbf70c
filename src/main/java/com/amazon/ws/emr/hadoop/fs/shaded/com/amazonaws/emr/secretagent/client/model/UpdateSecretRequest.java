/*
 * Describes a request that updates a stored secret, addressed by the secret's name and sent with
 * PUT. Only the secret feeds getURI; the namespace flag and the optional requesting user never
 * appear in the URI.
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
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
public class UpdateSecretRequest implements SecretAgentRequest<UpdateSecretResponse> {

    Secret secret;

    boolean enableUserAuthenticatedNamespaces;

    /**
     * Optional: the name of the user making the request.
     */
    @Nullable
    private String requestingUser;

    @Override
    public URI getURI(URI baseUri) throws URISyntaxException {
        return new URIBuilder(baseUri).setPath(String.format("/v1/secrets/%s", secret.getName())).build();
    }

    @Override
    public RequestExecutor.HttpVerb getHttpVerb() {
        return RequestExecutor.HttpVerb.PUT;
    }

    @Override
    public boolean isPathOnly() {
        return false;
    }

    @Override
    public Class<UpdateSecretResponse> getResponseType() {
        return UpdateSecretResponse.class;
    }
}
