/*
 * Holds the agent's answer for one table: the Glue table, the authorized columns, and a Lake
 * Formation registration flag. It serializes to and from UTF-8 JSON with a shared Gson from
 * `GsonFactory`.
 */
package com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model;

import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.adapter.GsonFactory;
import com.amazonaws.services.glue.model.Table;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
@Builder
public class GetUnfilteredTableResponse {

  private static final Gson GSON = GsonFactory.createGson();

  private Table table;
  private List<String> authorizedColumns;
  /**
   * The JSON key comes from this field name, which differs from the partition response's
   * `lakeFormationRegistered`.
   */
  private boolean registeredWithLakeFormation;

  public byte[] toBytes() {
    return GSON.toJson(this).getBytes(StandardCharsets.UTF_8);
  }

  public static GetUnfilteredTableResponse fromBytes(byte[] bytes) {
    return GSON.fromJson(new String(bytes, StandardCharsets.UTF_8), GetUnfilteredTableResponse.class);
  }
}
