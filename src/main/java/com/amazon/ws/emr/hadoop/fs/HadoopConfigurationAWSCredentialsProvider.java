/*
 * Supplies static AWS credentials from two scheme-specific Hadoop configuration keys, rereading
 * them on every call. It throws SdkClientException rather than returning null when either key is
 * missing.
 */
package com.amazon.ws.emr.hadoop.fs;

import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;

import org.apache.hadoop.conf.Configuration;

/**
 * Credentials from the Hadoop configuration: fs.SCHEME.awsAccessKeyId and
 * fs.SCHEME.awsSecretAccessKey. Without both there are none, and a provider chain goes on to its
 * next provider.
 */
public class HadoopConfigurationAWSCredentialsProvider implements AWSCredentialsProvider {
    private final Configuration configuration;
    private final String scheme;

    public HadoopConfigurationAWSCredentialsProvider(Configuration configuration, String scheme) {
        this.configuration = configuration;
        this.scheme = scheme;
    }

    @Override
    public AWSCredentials getCredentials() {
        String accessKey = configuration.getTrimmed("fs." + scheme + ".awsAccessKeyId");
        String secretKey = configuration.getTrimmed("fs." + scheme + ".awsSecretAccessKey");
        // Because getTrimmed is used, a whitespace-only value counts as empty; for scheme s3 the
        // keys are fs.s3.awsAccessKeyId and fs.s3.awsSecretAccessKey.
        if (accessKey == null || accessKey.isEmpty() || secretKey == null || secretKey.isEmpty()) {
            throw new SdkClientException("No AWS credentials in the configuration for scheme " + scheme);
        }
        return new BasicAWSCredentials(accessKey, secretKey);
    }

    /**
     * Nothing is cached, so there is nothing to refresh.
     */
    @Override
    public void refresh() {
    }
}
