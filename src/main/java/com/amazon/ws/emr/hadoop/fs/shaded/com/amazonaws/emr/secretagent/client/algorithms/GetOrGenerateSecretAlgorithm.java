/*
 * Returns the latest stored secret for a name while it is still valid, and otherwise stores the
 * caller's proposed secret as a new version. A request is first checked for a proposed value and a
 * creator username. The latest version is then fetched. If it is missing or too close to expiry,
 * the code pauses for a random interval, fetches again, and only then stores the proposal. The
 * second fetch after the pause lets a caller racing another on the same name pick up a secret the
 * other stored meanwhile. Secret agent client failures and interrupts are rethrown as
 * GetOrGenerateSecretKeyException.
 */
package com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.algorithms;

import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.SecretAgentClient;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.GetOrGenerateSecretKeyException;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.GetOrGenerateSecretRequest;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.GetSecretRequest;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.Secret;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.SecretAgentClientException;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.StoreSecretRequest;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.TreeSet;

public class GetOrGenerateSecretAlgorithm {
    /**
     * Upper bound in milliseconds for the random pause; the actual pause is 0 to 999 ms.
     */
    private static final int DEFAULT_MAX_SLEEP_INTERVAL_MILLIS = 1000;
    private final Random random;
    private final SecretAgentClient secretAgentClient;
    /**
     * Must be positive, because Random.nextInt rejects a bound of zero or less.
     */
    private final int maxSleepIntervalMillis;

    public GetOrGenerateSecretAlgorithm(SecretAgentClient secretAgentClient) {
        this(secretAgentClient, DEFAULT_MAX_SLEEP_INTERVAL_MILLIS);
    }

    public GetOrGenerateSecretAlgorithm(SecretAgentClient secretAgentClient, int maxSleepIntervalMillis) {
        this.random = new Random();
        this.secretAgentClient = secretAgentClient;
        this.maxSleepIntervalMillis = maxSleepIntervalMillis;
    }

    public Secret getOrGenerateSecret(GetOrGenerateSecretRequest request) {
        this.validateRequest(request);

        try {
            Optional<Secret> latestSecretValid = this.checkForValidLatestSecret(request);
            if(latestSecretValid.isPresent()) {
                return latestSecretValid.get();
            } else {
                this.sleep();
                return this.createSecretIfItDoesNotExist(request);
            }
        } catch (GetOrGenerateSecretKeyException e) {
            // Passes this exception through unchanged, so only other client failures are wrapped
            // with the secret name.
            throw e;
        } catch (SecretAgentClientException e) {
            throw new GetOrGenerateSecretKeyException("Secret Agent client failure creating " + request.getSecretName(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared, so callers further up can
            // still see the interruption.
            Thread.currentThread().interrupt();
            throw new GetOrGenerateSecretKeyException("Interrupted sleeping while creating " + request.getSecretName(), e);
        }
    }

    /**
     * Both checks must pass before any server call; a null username would otherwise fail later,
     * when it is added to the TreeSet.
     */
    private void validateRequest(GetOrGenerateSecretRequest request) {
        if(request.getProposedSecretValue() == null) {
            throw new GetOrGenerateSecretKeyException("Proposed secret cannot be null");
        } else if(request.getUsernameThatCreatedSecret() == null) {
            throw new GetOrGenerateSecretKeyException("Username that created secret cannot be null");
        }
    }

    private Secret createSecretIfItDoesNotExist(GetOrGenerateSecretRequest request) {
        // Rechecks after the pause in case a concurrent caller already stored a valid version.
        Optional<Secret> latestSecretValid = this.checkForValidLatestSecret(request);
        if(latestSecretValid.isPresent()) {
            return latestSecretValid.get();
        } else {
            // The creator is merged into both the access and admin lists, so the stored secret
            // stays readable and manageable by its creator.
            List<String> accessUsers = this.addOurselvesToUserList(request.getUsernameThatCreatedSecret(), request.getProposedSecretValue().getAccessUsers());
            List<String> adminUsers = this.addOurselvesToUserList(request.getUsernameThatCreatedSecret(), request.getProposedSecretValue().getAdminUsers());
            Secret secretWithAccessUsers = request.getProposedSecretValue().toBuilder().accessUsers(accessUsers).adminUsers(adminUsers).build();
            // Storing with versioned(true) is what makes the server return a version string, which
            // is checked below.
            StoreSecretRequest storeSecretRequest = StoreSecretRequest.builder().enableUserAuthenticatedNamespaces(true).versioned(true).usernameThatCreatedSecret(request.getUsernameThatCreatedSecret()).secret(secretWithAccessUsers).build();
            Optional<String> version = this.secretAgentClient.storeVersionedSecret(storeSecretRequest);
            // A null Optional and an empty Optional are reported as different server failures.
            if(version == null) {
                throw new GetOrGenerateSecretKeyException("Server sent a null response secretName=" + request.getSecretName());
            } else if(!version.isPresent()) {
                throw new GetOrGenerateSecretKeyException("Server did not set a version! Is it running old code? secretName=" + request.getSecretName());
            } else {
                // The returned secret is built from the proposed value plus the new version, not
                // from secretWithAccessUsers, so it carries the caller's original user lists.
                return request.getProposedSecretValue().toBuilder().version(version.get()).build();
            }
        }
    }

    private void sleep() throws InterruptedException {
        // Picks a value in 0 to maxSleepIntervalMillis - 1.
        int sleepInterval = this.random.nextInt(this.maxSleepIntervalMillis);
        Thread.sleep(sleepInterval);
    }

    /**
     * Returns a sorted list of the users with duplicates removed and the creator included. For
     * example, ["bob","alice","bob"] with "carol" gives ["alice","bob","carol"]. A null or empty
     * list gives just [ourselves].
     */
    private List<String> addOurselvesToUserList(String ourselves, List<String> users) {
        TreeSet<String> set = new TreeSet<>();
        if(users != null && !users.isEmpty()) {
            set.addAll(users);
        }

        set.add(ourselves);
        return new ArrayList<>(set);
    }

    private Optional<Secret> checkForValidLatestSecret(GetOrGenerateSecretRequest request) {
        // A null version asks for the latest version of the secret.
        Optional<Secret> existing = this.secretAgentClient.getSecret(GetSecretRequest.builder().secretName(request.getSecretName()).usernameThatCreatedSecret(request.getUsernameThatCreatedSecret()).version(null).build());
        return this.isLatestSecretValid(existing, request.getDurationUntilPriorSecretExpiresToCreateNewVersion())?existing:Optional.empty();
    }

    /**
     * A secret with no expiration is always valid. With no lead duration, the secret is valid
     * until its expiration, inclusive. Otherwise it must still be unexpired at now plus the
     * duration. For example, a secret expiring in 10 minutes with a 15-minute duration is invalid,
     * so a new version is generated early.
     */
    private boolean isLatestSecretValid(Optional<Secret> secretOptional, Duration durationUntilPriorSecretExpiresToCreateNewVersion) {
        if(!secretOptional.isPresent()) {
            return false;
        } else {
            Secret secret = secretOptional.get();
            if(secret.getExpirationDateTime() == null) {
                return true;
            } else if(durationUntilPriorSecretExpiresToCreateNewVersion == null) {
                return secret.getExpirationDateTime().compareTo(ZonedDateTime.now()) >= 0;
            } else {
                return secret.getExpirationDateTime().compareTo(ZonedDateTime.now().plus(durationUntilPriorSecretExpiresToCreateNewVersion)) >= 0;
            }
        }
    }
}
