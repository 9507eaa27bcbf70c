/*
 * Empty type that getResponseType names as the result of a secret update.
 */
package com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class UpdateSecretResponse {}
