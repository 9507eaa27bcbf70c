package com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model;

import lombok.Getter;

/**
 * The version the agent committed the stored secret under.
 */
@Getter
public class StoreSecretResponse {
    private String version;
}
