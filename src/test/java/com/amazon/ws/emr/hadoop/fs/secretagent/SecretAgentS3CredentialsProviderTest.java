/*
 * Checks how credentials resolved for one S3 call are cached. The resolver receives a client bound
 * to the URL in the secretagent.url system property and a FileSystemOwner, and returns a provider
 * for a fixed GetObject call. That provider's session credentials must come back as the very same
 * object on a second request. A provider built directly with a refresh window of a day must
 * instead fetch new credentials on every request.
 */
package com.amazon.ws.emr.hadoop.fs.secretagent;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.amazon.ws.emr.hadoop.fs.identity.FileSystemOwner;
import com.amazon.ws.emr.hadoop.fs.s3.lite.call.S3Call;
import com.amazon.ws.emr.hadoop.fs.s3.lite.call.S3Resource;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.SecretAgentClient;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.SecretAgentClientFactory;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.auth.policy.actions.S3Actions;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Runs against the stand-in agent (stubs/secret-agent.js) named by the secretagent.url property. */
public class SecretAgentS3CredentialsProviderTest {

    /**
     * URI.create throws when the property is unset, so every test in this class needs it.
     */
    private final SecretAgentClient client =
            SecretAgentClientFactory.getClientForUrl(URI.create(System.getProperty("secretagent.url")));

    /**
     * A fixed call with one GetObject action on key dir/key in bucket "bucket", passed to both the
     * resolver and the provider.
     */
    private final S3Call getObject = new S3Call() {
        @Override
        public Collection<S3Resource> getS3Resources() {
            return Collections.singletonList(new S3Resource("bucket", "dir/key"));
        }

        @Override
        public List<S3Actions> getS3Actions() {
            return Collections.singletonList(S3Actions.GetObject);
        }
    };

    @Test
    public void credentialsAreKeptUntilNearExpiry() {
        AWSCredentialsProvider provider = new SecretAgentS3CredentialsResolver(client, new FileSystemOwner()).resolve(getObject);
        AWSSessionCredentials first = (AWSSessionCredentials) provider.getCredentials();
        assertNotNull(first.getSessionToken());
        // assertSame rather than assertEquals: the second request must return the cached object,
        // not a fresh fetch with equal values.
        assertSame(first, provider.getCredentials());

        // A refresh window of a day: every credential the agent hands out is near its expiry.
        SecretAgentS3CredentialsProvider nearExpiry =
                new SecretAgentS3CredentialsProvider(client, new FileSystemOwner(), getObject, 24 * 3600);
        String key = nearExpiry.getCredentials().getAWSAccessKeyId();
        // Different access key ids show the second request fetched again instead of reusing the
        // first credentials.
        assertNotEquals(key, nearExpiry.getCredentials().getAWSAccessKeyId());
    }
}
