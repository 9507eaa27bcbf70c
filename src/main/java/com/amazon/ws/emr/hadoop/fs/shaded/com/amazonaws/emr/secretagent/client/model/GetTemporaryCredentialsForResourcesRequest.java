/*
 * Describes a GET request for temporary credentials covering several resources at once, each with
 * its privileges, optionally on behalf of a user given by name or numeric id. toBuilder lets a
 * caller copy a request and change one field. Equality depends on resourcePrivileges alone.
 */
package com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model;

import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.executor.RequestExecutor;
import org.apache.http.client.utils.URIBuilder;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.Value;

@Value
@Builder(toBuilder = true)
public class GetTemporaryCredentialsForResourcesRequest implements SecretAgentRequest<TemporaryCredentials> {

    /**
     * Used in the path only when username is null.
     */
    @Nullable
    @EqualsAndHashCode.Exclude
    private transient Long userId;

    @Nullable
    @EqualsAndHashCode.Exclude
    private transient String username;

    @NonNull
    private List<ResourcePrivileges> resourcePrivileges;

    @Override
    public RequestExecutor.HttpVerb getHttpVerb() {
        return RequestExecutor.HttpVerb.GET;
    }

    @Override
    public boolean isPathOnly() {
        return false;
    }

    @Override
    public Class<TemporaryCredentials> getResponseType() {
        return TemporaryCredentials.class;
    }

    @Override
    public URI getURI(URI baseUri) throws URISyntaxException {
        // username wins over userId. With username null and userId 42 the path ends in
        // /multiple/user/42, and with both null it ends in /multiple with no user segment.
        String usernameOrId = username;
        if (usernameOrId == null && userId != null) {
            usernameOrId = Long.toString(userId);
        }

        final String path = String.format("/v1/awsLakeFormation/getTemporaryCredentialsForTable/resourceArn/multiple%s",
                usernameOrId == null ? "" : "/user/" + usernameOrId
        );
        // The base URI keeps its scheme, host and port, while its path is replaced by the one
        // built above.
        return new URIBuilder(baseUri)
                .setPath(path)
                .build();
    }
}
