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

import java.util.Optional;

/**
 * Interface for the client that queries Secret Agent for secrets. For normal use, do not use directly. Instead, use the
 * {@link SecretAgentClientFacade} or {@link SecretAgentClientFactory} to get a suitable client.
 */
public interface SecretAgentClient {
    /**
     * Return a Secret given a key and an optional field name.
     *
     * @param getSecretRequest Object with key and field identifying the secret to query.
     * @return a {@link Secret} object.
     * @throws SecretAgentClientException Thrown if something goes wrong at the client or if the server did not
     * respond with a successful HTTP code.
     */
    Optional<Secret> getSecret(GetSecretRequest getSecretRequest);

    /**
     * A non-idempotent (normal) "put" that overwrites secrets without versioning. Useful for storing data for which
     * there are no intermediate states (or lost state is tolerable).
     *
     * @param storeSecretRequest Object with key and field of the secret to store.
     * @throws SecretAgentClientException Thrown if something goes wrong at the client or if the server did not
     * respond with a successful HTTP code.
     */
    void storeSecret(final StoreSecretRequest storeSecretRequest);

    /**
     * An idempotent "put" which uses a version ID. Can only update if the expected version matches what's currently
     * saved. Only saves one latest version.
     *
     * @param storeSecretRequest Object with key and field of the secret to store. Includes a version ID that must match
     * the latest saved version or the update is rejected.
     * @return The ID of the committed version. Will be the same as the version ID in the put request.
     * @throws SecretAgentClientException Thrown if something goes wrong at the client or if the server did not
     * respond with a successful HTTP code.
     */
    Optional<String> storeVersionedSecret(final StoreSecretRequest storeSecretRequest);

    /**
     * An idempotent "put" which uses a version ID. Can only update if the expected version matches what's currently
     * saved. Only saves one latest version.
     *
     * @param updateSecretRequest Object with key and field of the secret to store. Includes a version ID that must match
     * the latest saved version or the update is rejected.
     * @return boolean representing if the update was successful.
     * @throws SecretAgentClientException Thrown if something goes wrong at the client or if the server did not
     * respond with a successful HTTP code.
     */
    boolean updateSecret(final UpdateSecretRequest updateSecretRequest);

    /**
     * Return temporary credentials for a Glue table given the account ID, database name, and table name.
     *
     * @param getTemporaryCredentialsForTableRequest Object with account ID, database and table name(s).
     * @return a {@link TemporaryCredentials} object.
     * @throws SecretAgentClientException Thrown if something goes wrong at the client or if the server did not
     * respond with a successful HTTP code.
     */
    Optional<TemporaryCredentials>
            getTemporaryCredentialsForTable(final GetTemporaryCredentialsForTableRequest getTemporaryCredentialsForTableRequest);

    /**
     * Return temporary credentials for a list of resources.
     *
     * @param getTemporaryCredentialsForResourcesRequest a list of resourceprivileges that describe one or more resource
     *                                                   (including s3, glue, hdfs, and yarn).
     * @return a {@link TemporaryCredentials} object or empty if credentials do not exist.
     * @throws SecretAgentClientException Thrown if something goes wrong at the client or if the server did not
     *                                    respond with a successful HTTP code.
     */
    Optional<TemporaryCredentials> getTemporaryCredentialsForResources(
            GetTemporaryCredentialsForResourcesRequest getTemporaryCredentialsForResourcesRequest);

    /**
     * Return temporary credentials for a Glue partition given the account ID, database name, table name and partition name.
     *
     * @param getTemporaryCredentialsForPartitionRequest Object with account ID, database and table name, and partition name.
     * @return a {@link TemporaryCredentials} object.
     * @throws SecretAgentClientException Thrown if something goes wrong at the client or if the server did not
     *                                    respond with a successful HTTP code.
     */
    Optional<TemporaryCredentials> getTemporaryCredentialsForPartition(GetTemporaryCredentialsForPartitionRequest getTemporaryCredentialsForPartitionRequest);

    /**
     * Return temporary credentials for the Glue metadata of the user, using the metadata accountId.
     *
     * @return a {@link TemporaryCredentials} object.
     * @throws SecretAgentClientException Thrown if something goes wrong at the client or if the server did not
     *                                    respond with a successful HTTP code.
     */
    Optional<TemporaryCredentials> getTemporaryCredentialsForMetadata();

    /**
     * Overload of the no-argument metadata lookup that takes an explicit request. It returns an
     * Optional, so callers must handle an empty result.
     */
    Optional<TemporaryCredentials> getTemporaryCredentialsForMetadata(final GetTemporaryCredentialsForMetadataRequest request);

    /**
     * Extract recursively the table information, schema and partition prefix
     *
     * @param getUnfilteredTableRequest identifies the table
     * @return {@link GetUnfilteredTableResponse} object.
     * @throws SecretAgentClientException throw if there's a failure to extract table information
     */
    Optional<GetUnfilteredTableResponse> getUnfilteredTable(final GetUnfilteredTableRequest getUnfilteredTableRequest);

    /**
     * Extract the partition information, schema, list of partition, list of blacklisted partitions, s3 credentials
     * and uuid
     *
     * @param getUnfilteredPartitionRequest the partition snapshot identification
     * @throws SecretAgentClientException throw if there's a failure to extract table information
     */
    Optional<GetUnfilteredPartitionResponse> getUnfilteredPartition(final GetUnfilteredPartitionRequest getUnfilteredPartitionRequest);

    /**
     * Deprecated. An idempotent "put" which uses a version ID. Can only update if the expected version matches what's
     * currently saved. See {@link SecretAgentClientImpl#storeUserCredential} for more details.
     *
     * @param storeUserCredentialRequest Object with key and field of the secret to store. Includes a version ID that
     * must match the latest saved version or the update is rejected.
     * @throws SecretAgentClientException Thrown if something goes wrong at the client or if the server did not
     * respond with a successful HTTP code.
     */
    @Deprecated
    void storeUserCredential(StoreUserCredentialRequest storeUserCredentialRequest);


    /**
     * An idempotent "put" which uses a version ID. Can only update if the expected version matches what's currently
     * saved. Only saves one latest version.
     *
     * @param storeUserCredentialRequest Object with key and field of the secrets to store. Includes a version ID that
     * must match the latest saved version or the update is rejected.
     * @return The user ID.
     * @throws SecretAgentClientException Thrown if something goes wrong at the client or if the server did not
     * respond with a successful HTTP code.
     */
    int storeUserCredentialReturnUserId(final StoreUserCredentialRequest storeUserCredentialRequest);

    /**
     * Performs a health-check for Secret Agent.
     *
     * @throws SecretAgentClientException Thrown if there is something wrong with Secret Agent.
     */
    void ping();

    /**
     * Queries the Secret Agent for a secret with a given EncryptionContext; creates a new secret if one does not
     * exist.
     */
    GetOrGenerateSecretResponse getOrGenerateSecret(GetOrGenerateSecretRequest request)
            throws GetOrGenerateSecretKeyException;
}
