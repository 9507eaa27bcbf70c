/*
 * Describes a GET call to the secret agent for a table as seen through Lake Formation, resolved to
 * a `GetUnfilteredTableResponse`. Its path layout mirrors the partition request, with the table
 * name last.
 */
package com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model;

import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.Utils;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.executor.RequestExecutor;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;

import java.net.URI;
import java.net.URISyntaxException;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * Unlike the partition request, `catalogId` here is not transient, and `isPathOnly` answers true.
 */
@Value
@Builder
public final class GetUnfilteredTableRequest implements SecretAgentRequest<GetUnfilteredTableResponse> {

  @NonNull
  private final long userId;
  @Nullable private final String catalogId;
  @NonNull private final String databaseName;
  @NonNull private final String name;

  @Override
  public URI getURI(final URI baseUri) throws URISyntaxException {
    // A blank `catalogId` yields the segment "null". For example, user 7, no catalog, database
    // "db" and table "t" give "/v1/awsLakeFormation/getUnfilteredTable/7/null/db/t".
    final String path =
      String.format("/v1/awsLakeFormation/getUnfilteredTable/%s/%s/%s/%s",
      userId, StringUtils.isBlank(catalogId) ? "null" : Utils.extractAccountIdFromCatalogId(catalogId),
      databaseName, name);
    // Any path on `baseUri` is replaced, not appended to.
    return new URIBuilder(baseUri).setPath(path).build();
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
  public Class<GetUnfilteredTableResponse> getResponseType() {
    return GetUnfilteredTableResponse.class;
  }
}
