package com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client;

import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.SecretAgentClientException;
import org.apache.http.client.HttpClient;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * This factory creates a client instance that can be used to query the Secret Agent.
 */
public final class SecretAgentClientFactory {
    /**
     * Loopback address, so the default client expects the agent on the same host at port 9901.
     */
    private static final String DEFAULT_URL = "http://127.0.0.1:9901/";

    /**
     * Creates a SecretAgentClient instance for the Secret Agent at the default local URL.
     *
     * @return An initialized SecretAgentClient.
     */
    public static SecretAgentClient getDefaultClient() {
        try {
            return new SecretAgentClientImpl(new URI(DEFAULT_URL));
        } catch (URISyntaxException e) {
            // The URI is a constant, so this is reached only if the constant is edited into an
            // invalid URI. It is rethrown unchecked because the method declares no exceptions.
            throw new SecretAgentClientException("Bug: default URI invalid");
        }
    }

    /**
     * Creates a SecretAgentClient instance for the Secret Agent at the given URI.
     *
     * @return An initialized SecretAgentClient.
     */
    public static SecretAgentClient getClientForUrl(URI serverUri) {
        return new SecretAgentClientImpl(serverUri);
    }

    public static SecretAgentClient getClientForUrl(URI serverUri, HttpClient httpClient) {
        return new SecretAgentClientImpl(serverUri, httpClient);
    }

    private SecretAgentClientFactory() {
    }
}
