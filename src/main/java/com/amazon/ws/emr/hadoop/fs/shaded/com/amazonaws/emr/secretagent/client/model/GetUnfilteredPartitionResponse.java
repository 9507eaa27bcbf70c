/*
 * Holds the agent's answer for one partition: the Glue partition, the columns the user may read,
 * and whether Lake Formation governs it. It converts to and from UTF-8 JSON through one shared
 * Gson built by `GsonFactory`.
 */
package com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model;

import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.adapter.GsonFactory;
import com.amazonaws.services.glue.model.Partition;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * GetUnfilteredPartition secret agent response
 */
@Getter
@ToString
@EqualsAndHashCode
@Builder
public class GetUnfilteredPartitionResponse {

  /**
   * Static fields are skipped by Gson, so this shared instance never appears in the JSON.
   */
  private static final Gson GSON = GsonFactory.createGson();

  private Partition partition;
  private List<String> authorizedColumns;
  private boolean lakeFormationRegistered;

  public byte[] toBytes() {
    return GSON.toJson(this).getBytes(StandardCharsets.UTF_8);
  }

  public static GetUnfilteredPartitionResponse fromBytes(byte[] bytes) {
    // Malformed JSON makes Gson throw, and null bytes fail in the `String` constructor.
    return GSON.fromJson(new String(bytes, StandardCharsets.UTF_8), GetUnfilteredPartitionResponse.class);
  }
}
