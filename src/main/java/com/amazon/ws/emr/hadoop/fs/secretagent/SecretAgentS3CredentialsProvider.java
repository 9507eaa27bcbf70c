/*
 * Supplies AWS session credentials for one S3 call by asking the secret agent client for temporary
 * credentials that cover the call's first S3 resource and its S3 actions. The result is cached in
 * this instance together with its expiration. getCredentials reuses the cached value until it
 * comes within the refresh margin of expiring, while refresh fetches new credentials
 * unconditionally. If the agent fails or returns nothing, an AccessDeniedException is thrown.
 */
package com.amazon.ws.emr.hadoop.fs.secretagent;

import com.amazon.ws.emr.hadoop.fs.exception.AccessDeniedException;
import com.amazon.ws.emr.hadoop.fs.identity.FileSystemOwner;
import com.amazon.ws.emr.hadoop.fs.s3.lite.call.S3Call;
import com.amazon.ws.emr.hadoop.fs.s3.lite.call.S3Resource;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.auth.policy.actions.S3Actions;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.SecretAgentClient;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.GetTemporaryCredentialsForResourcesRequest;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.ResourcePrivileges;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.SecretAgentClientException;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.TemporaryCredentials;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.auth.AWSSessionCredentialsProvider;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SecretAgentS3CredentialsProvider implements AWSSessionCredentialsProvider {

    /**
     * Refresh margin: credentials are treated as expired once 300 seconds or less remain before
     * their expiration.
     */
    static final int DEFAULT_SECONDS_BEFORE_EXPIRATION_TO_REFRESH_CREDENTIALS = 300;

    private final int secondsBeforeExpirationToRefreshCredentials;
    private final SecretAgentClient secretAgentClient;
    private final FileSystemOwner fileSystemOwner;
    private final S3Call s3Call;
    /**
     * Set together with expiration by startSession; still null until the first successful fetch.
     */
    private AWSSessionCredentials sessionCredentials;
    private ZonedDateTime expiration;


    public SecretAgentS3CredentialsProvider(@NonNull final SecretAgentClient secretAgentClient,
                                            @NonNull final FileSystemOwner fileSystemOwner,
                                            @NonNull final S3Call s3Call) {
        this(secretAgentClient, fileSystemOwner, s3Call, DEFAULT_SECONDS_BEFORE_EXPIRATION_TO_REFRESH_CREDENTIALS);
    }

    /**
     * Lets tests choose a different refresh margin, in seconds, in place of the default.
     */
    @VisibleForTesting
    SecretAgentS3CredentialsProvider(final SecretAgentClient secretAgentClient,
                                     final FileSystemOwner fileSystemOwner,
                                     final S3Call s3Call, final int secondsBeforeExpirationToRefreshCredentials) {
        this.secretAgentClient = secretAgentClient;
        this.fileSystemOwner = fileSystemOwner;
        this.s3Call = s3Call;
        this.secondsBeforeExpirationToRefreshCredentials = secondsBeforeExpirationToRefreshCredentials;
    }

    /**
     * The first call always fetches, because the credentials start out null; later calls fetch
     * again only once the margin is reached.
     */
    @Override
    public AWSSessionCredentials getCredentials() {
        if (needsNewSession()) {
            startSession();
        }
        return sessionCredentials;
    }

    /**
     * Ignores the cache and fetches new credentials even when the current ones are still valid.
     */
    @Override
    public void refresh() {
        startSession();
    }

    private void startSession() {
        // A call with no S3 resources cannot be scoped to a resource, so it is rejected before any
        // request is sent.
        if (s3Call.getS3Resources().isEmpty()) {
            throw new IllegalArgumentException("No S3 resources found for the call: " +
                    s3Call.getClass().getSimpleName());
        }
        // Only the first resource the iterator returns is sent, so the credentials are scoped to
        // that one path.
        S3Resource s3Resource = s3Call.getS3Resources().iterator().next();
        String s3Path = getS3Path(s3Resource);
        List<S3Actions> s3Actions = s3Call.getS3Actions();
        // Enum constant names become the privilege filters for the single ResourcePrivileges
        // entry.
        List<String> s3ActionNames = s3Actions.stream().map(Enum::name).collect(Collectors.toList());
        List<ResourcePrivileges> resourcePrivileges = Lists.newArrayList(ResourcePrivileges.builder()
                .arn(s3Path)
                .privilegeFilters(s3ActionNames)
                .build());
        GetTemporaryCredentialsForResourcesRequest request = GetTemporaryCredentialsForResourcesRequest.builder()
                .resourcePrivileges(resourcePrivileges).build();
        log.debug("Retrieving credentials for s3 call: {} and request: {}", s3Call.getClass().getSimpleName(), request);
        try {
            // An empty Optional is turned into AccessDeniedException, so a successful return
            // always leaves both cached fields set.
            TemporaryCredentials temporaryCredentials =
                    secretAgentClient.getTemporaryCredentialsForResources(request)
                            .orElseThrow(() -> new AccessDeniedException("Secret Agent returned empty credentials " +
                                    "for request: " + request.toString()));
            sessionCredentials = new BasicSessionCredentials(
                    temporaryCredentials.getAwsAccessKeyId(), temporaryCredentials.getAwsSecretKey(),
                    temporaryCredentials.getSessionToken());
            expiration = temporaryCredentials.getExpiration();
            log.debug("Successfully retrieved credentials for {}", request);
        } catch (SecretAgentClientException sae) {
            // Client failures are rethrown as AccessDeniedException, and the cached values from
            // any earlier fetch are kept.
            throw new AccessDeniedException("Failed to retrieve credentials from secret agent " +
                    "for request: " + request.toString(), sae);
        }
    }

    /**
     * Short-circuit order matters: expiration is null until the first fetch, so it is read only
     * after sessionCredentials is known to be set.
     */
    private boolean needsNewSession() {
        return sessionCredentials == null || isCredentialsExpired();
    }

    private boolean isCredentialsExpired() {
        long timeRemaining = expiration.toInstant().toEpochMilli() - System.currentTimeMillis();
        // Example with the default margin: 300 * 1000 = 300000 ms, so 240000 ms remaining counts
        // as expired and 400000 ms does not.
        return timeRemaining <= secondsBeforeExpirationToRefreshCredentials * 1000;
    }

    /**
     * Joins the bucket and path with exactly one slash: ("b", "x/y") and ("b", "/x/y") both give
     * "b/x/y", a null path gives "b", and an empty path gives "b/".
     */
    @VisibleForTesting
    String getS3Path(S3Resource s3Resource) {
        StringBuilder s3Path = new StringBuilder(s3Resource.getBucketName());
        if (s3Resource.getPath() != null) {
            if (s3Resource.getPath().startsWith("/")) {
                s3Path.append(s3Resource.getPath());
            } else {
                s3Path.append("/").append(s3Resource.getPath());
            }
        }
        return s3Path.toString();
    }
}
