/*
 * Holds one shared, swappable SecretAgentClient reference and passes each interface call straight
 * to it, returning its result and letting its exceptions propagate, with no caching, retry,
 * timeout or change to requests. The only ordering rule is that setDelegateSecretAgentClient must
 * run with a non-null client before any other method is used. Each forwarding method follows the
 * same two steps: a Guava not-null check on the field, then the call on the same field.
 */
package com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client;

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
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.Secret;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.StoreSecretRequest;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.StoreUserCredentialRequest;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.TemporaryCredentials;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.UpdateSecretRequest;
import com.google.common.base.Preconditions;

import java.util.Optional;

/**
 * Forwards every SecretAgentClient call to a delegate that is supplied later through
 * setDelegateSecretAgentClient. This lets the facade be handed out before the real client exists.
 * Until a non-null delegate is set, every method throws NullPointerException with the message
 * "delegateSecretAgentClient not set!" and makes no call.
 */
public class SecretAgentClientFacade implements SecretAgentClient {

    /**
     * Volatile, so a delegate set on one thread is visible to calls made on other threads without
     * locking.
     */
    private volatile SecretAgentClient delegateSecretAgentClient;

    @Override
    public Optional<Secret> getSecret(GetSecretRequest getSecretRequest) {
        // Each method checks the delegate first, so a missing delegate fails here with a clear
        // message rather than deep inside the forwarded call.
        Preconditions.checkNotNull(delegateSecretAgentClient, "delegateSecretAgentClient not set!");
        return delegateSecretAgentClient.getSecret(getSecretRequest);
    }
    /**
     * The delegate stores the secret; nothing is returned, so any failure reaches the caller only
     * as an exception thrown by the delegate.
     */
    @Override
    public void storeSecret(final StoreSecretRequest storeSecretRequest) {
        Preconditions.checkNotNull(delegateSecretAgentClient, "delegateSecretAgentClient not set!");
        delegateSecretAgentClient.storeSecret(storeSecretRequest);
    }
    
    /**
     * The Optional from the delegate is returned as is; the facade never replaces an empty result
     * with a default.
     */
    @Override
    public Optional<String> storeVersionedSecret(final StoreSecretRequest storeSecretRequest) {
        Preconditions.checkNotNull(delegateSecretAgentClient, "delegateSecretAgentClient not set!");
        return delegateSecretAgentClient.storeVersionedSecret(storeSecretRequest);
    }
    
    /**
     * The boolean from the delegate is returned unchanged, so its meaning is whatever the delegate
     * defines.
     */
    @Override
    public boolean updateSecret(final UpdateSecretRequest updateSecretRequest) {
        Preconditions.checkNotNull(delegateSecretAgentClient, "delegateSecretAgentClient not set!");
        return delegateSecretAgentClient.updateSecret(updateSecretRequest);
    }
    
    @Override
    public Optional<TemporaryCredentials> getTemporaryCredentialsForTable(
            GetTemporaryCredentialsForTableRequest getTemporaryCredentialsForTableRequest) {
        Preconditions.checkNotNull(delegateSecretAgentClient, "delegateSecretAgentClient not set!");
        return delegateSecretAgentClient.getTemporaryCredentialsForTable(getTemporaryCredentialsForTableRequest);
    }

    /**
     * SecretAgentS3CredentialsProvider calls this method. An empty Optional passes through
     * untouched, and the provider then turns it into AccessDeniedException.
     */
    @Override
    public Optional<TemporaryCredentials> getTemporaryCredentialsForResources(
            GetTemporaryCredentialsForResourcesRequest getTemporaryCredentialsForResourcesRequest) {
        Preconditions.checkNotNull(delegateSecretAgentClient, "delegateSecretAgentClient not set!");
        return delegateSecretAgentClient.getTemporaryCredentialsForResources(getTemporaryCredentialsForResourcesRequest);
    }

    @Override
    public Optional<TemporaryCredentials> getTemporaryCredentialsForPartition(
            GetTemporaryCredentialsForPartitionRequest getTemporaryCredentialsForPartitionRequest) {
        Preconditions.checkNotNull(delegateSecretAgentClient, "delegateSecretAgentClient not set!");
        return delegateSecretAgentClient.getTemporaryCredentialsForPartition(getTemporaryCredentialsForPartitionRequest);
    }

    /**
     * This no-argument overload forwards to the delegate's no-argument overload, not to the
     * request-taking one below, so the two can act differently.
     */
    @Override
    public Optional<TemporaryCredentials> getTemporaryCredentialsForMetadata() {
        Preconditions.checkNotNull(delegateSecretAgentClient, "delegateSecretAgentClient not set!");
        return delegateSecretAgentClient.getTemporaryCredentialsForMetadata();
    }

    /**
     * Takes a request and forwards it to the matching overload; the request is not checked for
     * null here.
     */
    @Override
    public Optional<TemporaryCredentials> getTemporaryCredentialsForMetadata(final GetTemporaryCredentialsForMetadataRequest request) {
        Preconditions.checkNotNull(delegateSecretAgentClient, "delegateSecretAgentClient not set!");
        return delegateSecretAgentClient.getTemporaryCredentialsForMetadata(request);
    }

    /**
     * The delegate's response is returned whole; no fields are filtered by the facade despite the
     * method name.
     */
    @Override
    public Optional<GetUnfilteredTableResponse> getUnfilteredTable(GetUnfilteredTableRequest getUnfilteredTableRequest) {
        Preconditions.checkNotNull(delegateSecretAgentClient, "delegateSecretAgentClient not set!");
        return delegateSecretAgentClient.getUnfilteredTable(getUnfilteredTableRequest);
    }

    @Override
    public Optional<GetUnfilteredPartitionResponse> getUnfilteredPartition(final GetUnfilteredPartitionRequest getUnfilteredPartitionRequest) {
        Preconditions.checkNotNull(delegateSecretAgentClient, "delegateSecretAgentClient not set!");
        return delegateSecretAgentClient.getUnfilteredPartition(getUnfilteredPartitionRequest);
    }

    /**
     * Nothing is returned, unlike storeUserCredentialReturnUserId below, which forwards the same
     * request type and also hands back the delegate's id.
     */
    @Override
    public void storeUserCredential(final StoreUserCredentialRequest storeUserCredentialRequest) {
        Preconditions.checkNotNull(delegateSecretAgentClient, "delegateSecretAgentClient not set!");
        delegateSecretAgentClient.storeUserCredential(storeUserCredentialRequest);
    }

    /**
     * The int id comes straight from the delegate, with no range or sign check here.
     */
    @Override
    public int storeUserCredentialReturnUserId(StoreUserCredentialRequest storeUserCredentialRequest) {
        Preconditions.checkNotNull(delegateSecretAgentClient, "delegateSecretAgentClient not set!");
        return delegateSecretAgentClient.storeUserCredentialReturnUserId(storeUserCredentialRequest);
    }

    /**
     * Any check of the agent's reachability is left to the delegate; the facade adds no retry or
     * timeout around it.
     */
    @Override
    public void ping() {
        Preconditions.checkNotNull(delegateSecretAgentClient, "delegateSecretAgentClient not set!");
        delegateSecretAgentClient.ping();
    }

    /**
     * The checked GetOrGenerateSecretKeyException comes only from the delegate. A missing delegate
     * still fails with the unchecked NullPointerException from the check.
     */
    @Override
    public GetOrGenerateSecretResponse getOrGenerateSecret(final GetOrGenerateSecretRequest request)
            throws GetOrGenerateSecretKeyException {
        Preconditions.checkNotNull(delegateSecretAgentClient, "delegateSecretAgentClient not set!");
        return delegateSecretAgentClient.getOrGenerateSecret(request);
    }

    /**
     * The delegate can be replaced at any time, and later calls go to the new one. Setting null
     * makes every method fail the not-null check again.
     */
    public void setDelegateSecretAgentClient(
            final SecretAgentClient delegateSecretAgentClient) {
        // Each forwarding method reads the field once for its check and again for its call, so a
        // call running while this write happens may forward to the newly set client.
        this.delegateSecretAgentClient = delegateSecretAgentClient;
    }
}
