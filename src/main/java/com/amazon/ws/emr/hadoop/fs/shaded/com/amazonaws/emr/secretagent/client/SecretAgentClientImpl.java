/*
 * Client that sends each request to a secret agent server through one RequestExecutor and maps the
 * HTTP status in the returned Envelope onto results. Every public call goes through one of two
 * helpers. executeRequestThrowIfNotOk requires status 200 and returns the contents.
 * executeOptionalRequestThrowIfNotOk does the same, except that a 404 becomes an empty Optional.
 * Any other status raises SecretAgentClientException carrying the envelope's message and status.
 * getOrGenerateSecret passes this client itself to GetOrGenerateSecretAlgorithm, so that
 * algorithm's calls come back through these same methods.
 */
package com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client;

import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.algorithms.GetOrGenerateSecretAlgorithm;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.executor.HttpRequestExecutor;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.executor.RequestExecutor;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.Envelope;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.GetOrGenerateSecretKeyException;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.GetOrGenerateSecretRequest;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.GetOrGenerateSecretResponse;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.GetSecretRequest;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.GetTemporaryCredentialsForMetadataRequest;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.GetTemporaryCredentialsForPartitionRequest;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.GetTemporaryCredentialsForResourcesRequest;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.GetTemporaryCredentialsForTableRequest;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.GetUnfilteredPartitionRequest;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.GetUnfilteredPartitionResponse;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.GetUnfilteredTableRequest;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.GetUnfilteredTableResponse;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.PingRequest;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.Secret;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.SecretAgentClientException;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.SecretAgentRequest;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.StoreSecretRequest;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.StoreUserCredentialRequest;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.StoreUserCredentialResponse;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.TemporaryCredentials;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.UpdateSecretRequest;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.UpdateSecretResponse;
import com.google.common.annotations.VisibleForTesting;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

import java.net.URI;
import java.util.Optional;

/**
 * Implementation of a SecretAgentClient interface.
 */
class SecretAgentClientImpl implements SecretAgentClient {

    /**
     * The only path to the server; set once by whichever constructor runs and shared by every call
     * on this instance.
     */
    private final RequestExecutor requestExecutor;

    /**
     * Creates a call instance of {@link SecretAgentClient}.
     *
     * @param serverUri a {@link URI} pointing to the primary interface for the server (assumed to be
     * localhost with the desired port on it
     */
    public SecretAgentClientImpl(URI serverUri) {
        // Builds a fresh default Apache HttpClient through HttpClientBuilder for this instance
        // alone.
        this.requestExecutor = new HttpRequestExecutor(serverUri, HttpClientBuilder.create().build());
    }

    /**
     * Creates a call instance of {@link SecretAgentClient} using a provided {@link HttpClient}.
     *
     * @param serverUri a {@link URI} pointing to the primary interface for the server (assumed to be
     * localhost with the desired port on it
     * @param httpClient The {@link HttpClient} to use to make requests.
     */
    public SecretAgentClientImpl(URI serverUri, HttpClient httpClient) {
        // Uses the caller's HttpClient as given, so its configuration and lifetime stay with the
        // caller.
        this.requestExecutor = new HttpRequestExecutor(serverUri, httpClient);
    }

    /**
     * Takes any RequestExecutor directly, so statuses and contents can be supplied without an HTTP
     * server.
     */
    @VisibleForTesting
    SecretAgentClientImpl(RequestExecutor requestExecutor) {
        this.requestExecutor = requestExecutor;
    }

    @Override
    public Optional<Secret> getSecret(GetSecretRequest getSecretRequest) {
        // A 404 becomes an empty Optional, so a missing secret is not an error; any status other
        // than 200 or 404 throws.
        return executeOptionalRequestThrowIfNotOk(getSecretRequest);
    }

    @Override
    public void storeSecret(StoreSecretRequest storeSecretRequest) {
        // Only the status matters here; the response contents are dropped after the 200 check.
        executeRequestThrowIfNotOk(storeSecretRequest);
    }

    @Override
    public Optional<String> storeVersionedSecret(StoreSecretRequest storeSecretRequest) {
        // Unlike storeSecret, this reads the version from the response; because of Optional.of,
        // the result is never empty when the call returns.
        return Optional.of(executeRequestThrowIfNotOk(storeSecretRequest).getVersion());
    }

    @Override
    public boolean updateSecret(UpdateSecretRequest updateSecretRequest) {
        // The status decides the boolean: 200 gives true, 404 gives false, and a status such as
        // 500 throws instead of returning.
        Optional<UpdateSecretResponse> response = executeOptionalRequestThrowIfNotOk(updateSecretRequest);

        return response.isPresent();
    }

    @Override
    public Optional<TemporaryCredentials> getTemporaryCredentialsForTable(
            GetTemporaryCredentialsForTableRequest getTemporaryCredentialsForTableRequest) {
        return executeOptionalRequestThrowIfNotOk(getTemporaryCredentialsForTableRequest);
    }

    @Override
    public Optional<TemporaryCredentials> getTemporaryCredentialsForResources(
            GetTemporaryCredentialsForResourcesRequest getTemporaryCredentialsForResourcesRequest) {
        return executeOptionalRequestThrowIfNotOk(getTemporaryCredentialsForResourcesRequest);
    }

    @Override
    public Optional<TemporaryCredentials> getTemporaryCredentialsForPartition(
        GetTemporaryCredentialsForPartitionRequest getTemporaryCredentialsForPartitionRequest) {
        return executeOptionalRequestThrowIfNotOk(getTemporaryCredentialsForPartitionRequest);
    }

    @Override
    public Optional<TemporaryCredentials> getTemporaryCredentialsForMetadata() {
        // Sends a request built with no fields set; the overload below takes a request built by
        // the caller.
        return executeOptionalRequestThrowIfNotOk(GetTemporaryCredentialsForMetadataRequest.builder().build());
    }

    @Override
    public Optional<TemporaryCredentials> getTemporaryCredentialsForMetadata(
            GetTemporaryCredentialsForMetadataRequest request) {
        return executeOptionalRequestThrowIfNotOk(request);
    }

    @Override
    public Optional<GetUnfilteredTableResponse> getUnfilteredTable(
            GetUnfilteredTableRequest getUnfilteredTableRequest) {
        return executeOptionalRequestThrowIfNotOk(getUnfilteredTableRequest);
    }

    @Override
    public Optional<GetUnfilteredPartitionResponse> getUnfilteredPartition(
            GetUnfilteredPartitionRequest getUnfilteredPartitionRequest) {
        return executeOptionalRequestThrowIfNotOk(getUnfilteredPartitionRequest);
    }

    @Override
    public void storeUserCredential(StoreUserCredentialRequest storeUserCredentialRequest) {
        executeRequestThrowIfNotOk(storeUserCredentialRequest);
    }

    @Override
    public int storeUserCredentialReturnUserId(StoreUserCredentialRequest storeUserCredentialRequest) {
        // Same status handling as storeUserCredential, but the user id from the response is
        // returned.
        StoreUserCredentialResponse response = executeRequestThrowIfNotOk(storeUserCredentialRequest);
        return response.getUserId();
    }

    @Override
    public void ping() {
        // Returning normally means the server answered 200; any other status throws
        // SecretAgentClientException.
        executeRequestThrowIfNotOk(new PingRequest());
    }

    @Override
    public GetOrGenerateSecretResponse getOrGenerateSecret(final GetOrGenerateSecretRequest request)
            throws GetOrGenerateSecretKeyException {
        // The algorithm receives this client, so its own requests follow the status rules of the
        // helpers below; its result becomes the secret field of the response.
        return GetOrGenerateSecretResponse.builder()
                .secret(new GetOrGenerateSecretAlgorithm(this)
                        .getOrGenerateSecret(request))
                .build();
    }

    private boolean isNotFound(Envelope<?> response) {
        // Used only by the optional helper, to tell a missing resource apart from a failure.
        return response.getHttpStatus() == 404;
    }

    private boolean isOk(Envelope<?> response) {
        // Only exactly 200 counts as success, so a 201 or 204 reply is treated as a failure by
        // throwIfNotOk.
        return response.getHttpStatus() == 200;
    }

    private void throwIfNotOk(Envelope<?> response) {
        if (!isOk(response)) {
            // The exception carries both the envelope's message and its status, so callers can
            // tell, for example, a 403 from a 500.
            throw new SecretAgentClientException(response.getMessage(), response.getHttpStatus());
        }
    }

    private <R> R executeRequestThrowIfNotOk(SecretAgentRequest<R> secretAgentRequest) {
        // There is no 404 special case here: a not-found reply throws like any other status that
        // is not 200.
        Envelope<R> response = requestExecutor.executeRequest(secretAgentRequest);
        throwIfNotOk(response);
        return response.getContents();
    }

    private <R> Optional<R> executeOptionalRequestThrowIfNotOk(SecretAgentRequest<R> secretAgentRequest) {
        Envelope<R> response = requestExecutor.executeRequest(secretAgentRequest);
        // The 404 check must come before throwIfNotOk; in the reverse order, not-found would throw
        // instead of yielding an empty Optional.
        if (isNotFound(response)) {
            return Optional.empty();
        }
        throwIfNotOk(response);
        return Optional.of(response.getContents());
    }
}
