/*
 * Immutable holder, built with a builder, of the one Secret a get-or-generate request returns.
 */
package com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class GetOrGenerateSecretResponse {
    Secret secret;
}
