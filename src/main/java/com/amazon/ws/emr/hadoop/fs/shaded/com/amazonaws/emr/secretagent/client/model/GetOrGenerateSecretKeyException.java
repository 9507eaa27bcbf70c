package com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model;

/**
 * Thrown when getOrGenerateSecret can neither find a valid secret nor store a new one.
 */
public class GetOrGenerateSecretKeyException extends SecretAgentClientException {
    public GetOrGenerateSecretKeyException(final String message) {
        super(message);
    }

    public GetOrGenerateSecretKeyException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
