/*
 * Describes a GET request for temporary credentials scoped to one table partition. A builder fills
 * the immutable fields, and getURI turns the user, catalog, database and table into path segments
 * under the given base URI. Only partitionValues and privilegeFilters take part in equals and
 * hashCode.
 */
package com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model;

import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.executor.RequestExecutor;
import org.apache.commons.lang3.StringUtils;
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
@Builder
public class GetTemporaryCredentialsForPartitionRequest implements SecretAgentRequest<TemporaryCredentials> {

    @NonNull
    @EqualsAndHashCode.Exclude
    private transient long userId;

    /**
     * May be null or blank, in which case getURI writes the literal segment "null" in its place.
     */
    @Nullable
    @EqualsAndHashCode.Exclude
    private transient String catalogId;

    @NonNull
    @EqualsAndHashCode.Exclude
    private transient String databaseName;

    @NonNull
    @EqualsAndHashCode.Exclude
    private transient String tableName;

    @NonNull
    private List<String> partitionValues;

    @NonNull
    private List<String> privilegeFilters;

    @Override
    public URI getURI(URI baseUri) throws URISyntaxException {
        // For userId 42, a blank catalogId, database db and table t, the path is
        // /v1/awsLakeFormation/getTemporaryCredentialsForPartition/42/null/db/t.
        final String path = String.format("/v1/awsLakeFormation/getTemporaryCredentialsForPartition/%s/%s/%s/%s",
                userId,
                StringUtils.isBlank(catalogId) ? "null" : catalogId,
                databaseName,
                tableName);
        // setPath replaces any path already on baseUri and keeps its scheme, host and port.
        return new URIBuilder(baseUri)
                .setPath(path)
                .build();
    }

    @Override
    public RequestExecutor.HttpVerb getHttpVerb() {
        return  RequestExecutor.HttpVerb.GET;
    }

    @Override
    public boolean isPathOnly() {
        return false;
    }

    @Override
    public Class<TemporaryCredentials> getResponseType() {
        return TemporaryCredentials.class;
    }
}
