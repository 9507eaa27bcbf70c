/*
 * Unchecked error for secret agent client failures that may carry the HTTP status code of the
 * failed call, exposed through a Lombok getter.
 */
package com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model;

import java.util.Optional;

import lombok.Getter;

@Getter
public class SecretAgentClientException extends RuntimeException {
    /**
     * Empty when the failure had no HTTP response; only the two constructors that take a code fill
     * it.
     */
    private final Optional<Integer> httpResponseCode;

    public SecretAgentClientException(final String message) {
        super(message);
        this.httpResponseCode = Optional.empty();
    }

    public SecretAgentClientException(final String message, final Throwable cause) {
        super(message, cause);
        this.httpResponseCode = Optional.empty();
    }

    public SecretAgentClientException(final String message, final int httpResponseCode) {
        super(message);
        this.httpResponseCode = Optional.of(httpResponseCode);
    }

    public SecretAgentClientException(final String message, final Throwable cause, final int httpResponseCode) {
        super(message, cause);
        this.httpResponseCode = Optional.of(httpResponseCode);
    }

    /**
     * Shows only the cause's class name, not its message or stack trace, next to the optional
     * code, e.g. httpResponseCode=Optional[404].
     */
    @Override
    public String toString() {
        String cause = null;
        if (getCause() != null) {
            cause = getCause().getClass().getCanonicalName();
        }
        return getClass().getSimpleName() + "{" +
                "httpResponseCode=" + httpResponseCode +
                " message=" + getMessage() +
                " cause.class=" + cause +
                '}';
    }
}
