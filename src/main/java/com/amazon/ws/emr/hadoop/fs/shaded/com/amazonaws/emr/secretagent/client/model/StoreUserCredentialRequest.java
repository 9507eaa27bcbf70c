/*
 * Describes a request that stores a user's temporary credentials along with a list of admin users,
 * and tells the request machinery where and how to send it. getURI builds the target from the
 * username, getHttpVerb picks POST, and getResponseType names StoreUserCredentialResponse as the
 * type to read back. The hand-written toString prints the nested credentials through their own
 * toString, so the secrets inside them come out masked.
 */
package com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model;

import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.executor.RequestExecutor;
import org.apache.http.client.utils.URIBuilder;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;

@Builder
@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class StoreUserCredentialRequest implements SecretAgentRequest<StoreUserCredentialResponse> {
    /**
     * Lombok checks this field and the other NonNull fields in the setters and in the all-args
     * constructor that the builder calls, and throws NullPointerException on null; the no-args
     * constructor leaves them null.
     */
    @NonNull
    private String username;

    @NonNull
    private List<String> adminUsers;

    boolean metadataCredentials;

    @NonNull
    private TemporaryCredentials temporaryCredentials;

    @Override
    public URI getURI(URI baseUri) throws URISyntaxException {
        return new URIBuilder(baseUri).setPath(String.format("/v1/userCredentials/%s", username)).build();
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
    public Class<StoreUserCredentialResponse> getResponseType() {
        return StoreUserCredentialResponse.class;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("StoreUserCredentialRequest{username='").append(username).append('\'')
                .append(", adminUsers=").append(adminUsers).append(", temporaryCredentials=")
                .append(temporaryCredentials).append(", metadataCredentials=").append(metadataCredentials).append('}')
                .toString();
    }

}
