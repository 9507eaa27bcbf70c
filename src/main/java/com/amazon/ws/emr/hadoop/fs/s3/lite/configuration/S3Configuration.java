/*
 * An immutable pair of credentials provider and client configuration, made through Builder. Either
 * value may stay null, and AmazonS3LiteClients then leaves the SDK default for it.
 */
package com.amazon.ws.emr.hadoop.fs.s3.lite.configuration;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;

/**
 * What every S3 client built from it shares: the credentials and the client settings.
 */
public final class S3Configuration {
    private final AWSCredentialsProvider awsCredentialsProvider;
    private final ClientConfiguration clientConfiguration;

    /**
     * Values are copied when build runs, so later builder calls do not change a configuration
     * already built.
     */
    private S3Configuration(Builder builder) {
        this.awsCredentialsProvider = builder.awsCredentialsProvider;
        this.clientConfiguration = builder.clientConfiguration;
    }

    public static Builder builder() {
        return new Builder();
    }

    public AWSCredentialsProvider getAwsCredentialsProvider() {
        return awsCredentialsProvider;
    }

    public ClientConfiguration getClientConfiguration() {
        return clientConfiguration;
    }

    public static final class Builder {
        private AWSCredentialsProvider awsCredentialsProvider;
        private ClientConfiguration clientConfiguration;

        private Builder() {}

        public Builder awsCredentialsProvider(AWSCredentialsProvider awsCredentialsProvider) {
            this.awsCredentialsProvider = awsCredentialsProvider;
            return this;
        }

        public Builder clientConfiguration(ClientConfiguration clientConfiguration) {
            this.clientConfiguration = clientConfiguration;
            return this;
        }

        /**
         * Each call makes a new instance, so a builder can produce several configurations.
         */
        public S3Configuration build() {
            return new S3Configuration(this);
        }
    }
}
