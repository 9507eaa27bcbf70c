/*
 * Describes a GET request for temporary credentials on one table. It is built like the partition
 * request, but the catalog is passed through Utils.extractAccountIdFromCatalogId before it enters
 * the path. Only privilegeFilters takes part in equals and hashCode, so two requests for different
 * tables with the same filters compare equal.
 */
package com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model;

import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.Utils;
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
public class GetTemporaryCredentialsForTableRequest implements SecretAgentRequest<TemporaryCredentials> {

    @NonNull
    @EqualsAndHashCode.Exclude
    private transient long userId;

    /**
     * A null or blank value yields the path segment "null". Otherwise the path carries the value
     * returned by Utils.extractAccountIdFromCatalogId, not catalogId itself.
     */
    @Nullable
    @EqualsAndHashCode.Exclude
    private transient String catalogId;

    @NonNull
    @EqualsAndHashCode.Exclude
    private transient String databaseName;

    @NonNull
    @EqualsAndHashCode.Exclude
    private transient String name;

    @NonNull
    private List<String> privilegeFilters;

    @Override
    public URI getURI(URI baseUri) throws URISyntaxException {
        // For userId 7, a blank catalogId, database sales and name orders, the path is
        // /v1/awsLakeFormation/getTemporaryCredentialsForTable/7/null/sales/orders.
        final String path = String.format("/v1/awsLakeFormation/getTemporaryCredentialsForTable/%s/%s/%s/%s",
                userId,
                StringUtils.isBlank(catalogId) ? "null" : Utils.extractAccountIdFromCatalogId(catalogId),
                databaseName,
                name
        );
        // Scheme, host and port come from baseUri, and its existing path is replaced.
        return new URIBuilder(baseUri)
                .setPath(path)
                .build();
    }

    @Override
    public RequestExecutor.HttpVerb getHttpVerb() {
        return RequestExecutor.HttpVerb.GET;
    }

    @Override
    public boolean isPathOnly() {
        return false;
    }

    /**
     * Pairs this request with TemporaryCredentials, the type argument given to SecretAgentRequest.
     */
    @Override
    public Class<TemporaryCredentials> getResponseType() {
        return TemporaryCredentials.class;
    }
}
