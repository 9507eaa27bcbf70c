/*
 * Builds AWS credential provider chains for the command-line code. Every chain asks, in order,
 * environment variables, the user/group mapping session provider, the "s3" keys in a Hadoop
 * configuration that also loads emrfs-site.xml, and the instance profile. When both an access key
 * and a secret key are given, a fixed-key provider goes ahead of all of these.
 */
package com.amazon.ws.emr.hadoop.fs.cli;

import com.amazon.ws.emr.hadoop.fs.HadoopConfigurationAWSCredentialsProvider;
import com.amazon.ws.emr.hadoop.fs.cli.hadoop.HadoopConfigurations;
import com.amazon.ws.emr.hadoop.fs.guice.UserGroupMappingAWSSessionCredentialsProvider;
import com.amazonaws.auth.AWSCredentialsProviderChain;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.EnvironmentVariableCredentialsProvider;
import com.amazonaws.auth.InstanceProfileCredentialsProvider;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;

import java.util.List;

public final class CredentialProviders {
    private CredentialProviders() {}

    public static AWSCredentialsProvider newDefault() {
        return newProviderChain(newDefaultProviders());
    }

    public static AWSCredentialsProvider forAccessAndSecretKeys(String accessKey, String secretKey) {
        List<AWSCredentialsProvider> providers = newDefaultProviders();

        // Index 0 makes the explicit keys win over every default source.
        providers.add(0, newBasicCredentialsProvider(accessKey, secretKey));

        return newProviderChain(providers);
    }

    public static AWSCredentialsProvider forAccessAndSecretKeys(
            Optional<String> accessKey,
            Optional<String> secretKey) {
        // If only one of the two keys is present, both are ignored and the default chain is used.
        if (accessKey.isPresent() && secretKey.isPresent()) {
            return forAccessAndSecretKeys(accessKey.get(), secretKey.get());
        }
        return newDefault();
    }

    private static AWSCredentialsProvider newProviderChain(List<AWSCredentialsProvider> providers) {
        AWSCredentialsProviderChain providerChain = new AWSCredentialsProviderChain(providers.toArray(new AWSCredentialsProvider[providers.size()]));
        // The chain remembers the provider that last returned credentials and asks it first on
        // later calls, instead of walking the whole list each time.
        providerChain.setReuseLastProvider(true);
        return providerChain;
    }

    private static AWSCredentialsProvider newBasicCredentialsProvider(String accessKey, String secretKey) {
        return new AWSCredentialsProvider() {
            private final AWSCredentials basicCredentials = new BasicAWSCredentials(accessKey, secretKey);

            @Override
            public AWSCredentials getCredentials() {
                return basicCredentials;
            }

            @Override
            public void refresh() {}
        };
    }

    private static List<AWSCredentialsProvider> newDefaultProviders() {
        // A new mutable list is made on each call, so inserting explicit keys never alters another
        // chain.
        return Lists.newArrayList(
                new EnvironmentVariableCredentialsProvider(),
                new UserGroupMappingAWSSessionCredentialsProvider(),
                new HadoopConfigurationAWSCredentialsProvider(HadoopConfigurations.newDefault(), "s3"),
                InstanceProfileCredentialsProvider.getInstance()
        );
    }
}
