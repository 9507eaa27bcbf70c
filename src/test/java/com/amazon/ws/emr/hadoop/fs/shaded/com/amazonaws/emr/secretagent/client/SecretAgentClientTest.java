/*
 * Drives SecretAgentClient against the agent at the secretagent.url system property through its
 * secret, user-credential and catalog calls. It also tests the facade that forwards to a client.
 * Each instance uses a randomly named secret so tests do not see each other's data. Most tests
 * store a secret first and read it back through read. A missing secret or table comes back as an
 * empty Optional, while a rejected update surfaces as a SecretAgentClientException carrying the
 * HTTP code.
 */
package com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.GetOrGenerateSecretRequest;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.GetSecretRequest;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.GetUnfilteredPartitionRequest;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.GetUnfilteredPartitionResponse;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.GetUnfilteredTableRequest;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.GetUnfilteredTableResponse;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.Secret;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.SecretAgentClientException;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.StoreSecretRequest;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.StoreUserCredentialRequest;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.TemporaryCredentials;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.UpdateSecretRequest;

import java.net.URI;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.Test;

/** Runs against the stand-in agent (stubs/secret-agent.js) named by the secretagent.url property. */
public class SecretAgentClientTest {

    private final SecretAgentClient client =
            SecretAgentClientFactory.getClientForUrl(URI.create(System.getProperty("secretagent.url")));
    /**
     * A random name per instance keeps each test's secret separate on the shared agent.
     */
    private final String name = "secret-" + UUID.randomUUID();
    private final List<String> hadoop = Collections.singletonList("hadoop");

    /**
     * Builds a one-byte secret under this instance's name with hadoop as both access and admin
     * user, so the byte value tells which store or update is current.
     */
    private Secret secret(int value) {
        return Secret.builder().name(name).accessUsers(hadoop).adminUsers(hadoop).secretBytes(new byte[] {(byte) value}).build();
    }

    private Optional<Secret> read(String secretName) {
        return client.getSecret(GetSecretRequest.builder().secretName(secretName).build());
    }

    @Test
    public void secretIsStoredReadAndUpdatedByVersion() {
        client.storeSecret(StoreSecretRequest.builder().secret(secret(1)).build());
        assertArrayEquals(new byte[] {1}, read(name).get().getSecretBytes());

        // A versioned store returns the version id that the update must quote; the update then
        // replaces value 2 with 3 and reports true.
        String version = client.storeVersionedSecret(StoreSecretRequest.builder().versioned(true).secret(secret(2)).build()).get();
        assertTrue(client.updateSecret(UpdateSecretRequest.builder().secret(secret(3).toBuilder().version(version).build()).build()));
        assertArrayEquals(new byte[] {3}, read(name).get().getSecretBytes());
    }

    @Test
    public void notFoundIsEmptyAndOtherStatusesThrow() {
        // An unknown name reads as empty instead of throwing.
        assertFalse(read("missing-" + UUID.randomUUID()).isPresent());
        client.storeSecret(StoreSecretRequest.builder().secret(secret(1)).build());
        try {
            // Quoting a version that is not the current one is rejected, and the client turns the
            // 409 status into an exception instead of returning false.
            client.updateSecret(UpdateSecretRequest.builder().secret(secret(2).toBuilder().version("stale").build()).build());
            fail("update with a stale version accepted");
        } catch (SecretAgentClientException e) {
            assertEquals(Optional.of(409), e.getHttpResponseCode());
        }
    }

    /**
     * Proposes a one-byte value that expires ten minutes from now, with renewWithin passed as the
     * window before expiry in which a new version is made.
     */
    private Secret getOrGenerate(int value, Duration renewWithin) {
        Secret proposed = Secret.builder().name(name).secretBytes(new byte[] {(byte) value})
                .expirationDateTime(ZonedDateTime.now().plusMinutes(10)).build();
        return client.getOrGenerateSecret(GetOrGenerateSecretRequest.builder().secretName(name)
                .usernameThatCreatedSecret("alice").proposedSecretValue(proposed)
                .durationUntilPriorSecretExpiresToCreateNewVersion(renewWithin).build()).getSecret();
    }

    @Test
    public void getOrGenerateSecretStoresOnceAndRenewsWhenExpiring() {
        // The first call finds nothing stored, so its proposal is kept and returned with a
        // version.
        assertNotNull(getOrGenerate(7, null).getVersion());
        // A second proposal with a null window does not replace the stored secret: the byte stays
        // 7, and the creating user is listed as the only access user.
        Secret again = getOrGenerate(8, null);
        assertArrayEquals(new byte[] {7}, again.getSecretBytes());
        assertEquals(Collections.singletonList("alice"), again.getAccessUsers());

        // The secret expires in 10 minutes, within the 15 asked for: a new version is stored.
        getOrGenerate(9, Duration.ofMinutes(15));
        // Reading back by name shows the renewed value is what is now stored, not just what the
        // call returned.
        assertArrayEquals(new byte[] {9}, read(name).get().getSecretBytes());
    }

    @Test
    public void metadataCredentialsAreTheStoredUserCredentials() {
        TemporaryCredentials credentials = TemporaryCredentials.builder().awsAccessKeyId("id-" + name)
                .awsSecretKey("key").sessionToken("token").expiration(ZonedDateTime.now().plusHours(1)).build();
        // Storing with metadataCredentials set marks these as the credentials handed out for
        // metadata, and the returned user id must be positive.
        int userId = client.storeUserCredentialReturnUserId(StoreUserCredentialRequest.builder().username("user-" + name)
                .adminUsers(hadoop).metadataCredentials(true).temporaryCredentials(credentials).build());
        assertTrue(userId > 0);
        // Because the access key id contains this instance's random name, equality shows these are
        // the credentials just stored and not ones left by another run.
        assertEquals(credentials, client.getTemporaryCredentialsForMetadata().get());
    }

    @Test
    public void unfilteredTableAndPartitionComeFromTheAgentsCatalog() {
        // The stand-in agent reads its catalog from stubs/glue-catalog.json.
        GetUnfilteredTableResponse table = client.getUnfilteredTable(GetUnfilteredTableRequest.builder()
                .userId(1).databaseName("sales").name("orders").build()).get();
        // Location, creation time, first partition key, authorized columns and the registration
        // flag must all carry through from the catalog file.
        assertEquals("s3://bucket/sales/orders", table.getTable().getStorageDescriptor().getLocation());
        assertEquals(new Date(1700000000000L), table.getTable().getCreateTime());
        assertEquals("dt", table.getTable().getPartitionKeys().get(0).getName());
        assertEquals(Arrays.asList("order_id", "amount", "dt"), table.getAuthorizedColumns());
        assertTrue(table.isRegisteredWithLakeFormation());

        // The partition is looked up by its values, one for each partition key, and its location
        // is the table location plus a dt= segment.
        GetUnfilteredPartitionResponse partition = client.getUnfilteredPartition(GetUnfilteredPartitionRequest.builder()
                .userId(1).databaseName("sales").tableName("orders").partitionValues(Collections.singletonList("2026-12-02")).build()).get();
        assertEquals(Collections.singletonList("2026-12-02"), partition.getPartition().getValues());
        assertEquals("s3://bucket/sales/orders/dt=2026-12-02", partition.getPartition().getStorageDescriptor().getLocation());
        assertTrue(partition.isLakeFormationRegistered());

        // An unknown table is an empty Optional, just like a missing secret.
        assertFalse(client.getUnfilteredTable(GetUnfilteredTableRequest.builder()
                .userId(1).databaseName("sales").name("missing").build()).isPresent());
    }

    @Test
    public void facadeNeedsADelegate() {
        // A facade made without a delegate fails on first use with a NullPointerException naming
        // the unset field.
        SecretAgentClientFacade facade = new SecretAgentClientFacade();
        try {
            facade.ping();
            fail("ping without a delegate");
        } catch (NullPointerException e) {
            assertEquals("delegateSecretAgentClient not set!", e.getMessage());
        }
        // Once the delegate is set, the same call goes through to the client.
        facade.setDelegateSecretAgentClient(client);
        facade.ping();
    }
}
