package com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model;

import java.time.Duration;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Value;

/**
 * Asks for the latest version of secretName; when there is none, or it expires within
 * durationUntilPriorSecretExpiresToCreateNewVersion, proposedSecretValue is stored as a new version.
 */
@Value
@Builder
public class GetOrGenerateSecretRequest {
    String secretName;
    Secret proposedSecretValue;
    String usernameThatCreatedSecret;
    @Nullable Duration durationUntilPriorSecretExpiresToCreateNewVersion;
}
