/*
 * Describes a GET call to the secret agent that fetches a partition as seen through Lake
 * Formation, resolved to a `GetUnfilteredPartitionResponse`. `getURI` puts the user id, the
 * catalog's account id, the database and the table into the path. The partition values are not
 * part of that path.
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
import lombok.NonNull;
import lombok.Value;

/**
 * GetUnfilteredPartition secret agent request
 */
@Value
@Builder
public final class GetUnfilteredPartitionRequest implements SecretAgentRequest<GetUnfilteredPartitionResponse> {

  @NonNull private final long userId;
  /**
   * This field is transient, so Java serialization and Gson's default rules skip it. Its value
   * travels only through the account id segment built in `getURI`.
   */
  @Nullable private final transient String catalogId;
  @NonNull private final String databaseName;
  @NonNull private final String tableName;
  @NonNull private final List<String> partitionValues;

  @Override
  public URI getURI(URI baseUri) throws URISyntaxException {
    StringBuilder pathBuilder = new StringBuilder();
    // A blank or null `catalogId` becomes the literal segment "null" instead of an empty segment,
    // which keeps four path segments. For example, user 42, no catalog, database "sales" and table
    // "orders" give "/v1/awsLakeFormation/getUnfilteredPartition/42/null/sales/orders".
    pathBuilder.append(
        String.format(
            "/v1/awsLakeFormation/getUnfilteredPartition/%s/%s/%s/%s",
            userId,
            StringUtils.isBlank(catalogId) ? "null" : Utils.extractAccountIdFromCatalogId(catalogId),
            databaseName,
            tableName));

    // `setPath` replaces any path already on `baseUri`, keeping its scheme, host and port.
    return new URIBuilder(baseUri).setPath(pathBuilder.toString()).build();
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
  public Class<GetUnfilteredPartitionResponse> getResponseType() {
    return GetUnfilteredPartitionResponse.class;
  }
}
