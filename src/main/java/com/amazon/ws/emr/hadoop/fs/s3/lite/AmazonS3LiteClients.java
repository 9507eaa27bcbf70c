/*
 * A single shared factory hands out ClientBuilders. Each builder collects an S3Configuration, a
 * default region and overriders. build applies them to a standard SDK builder in that order. It
 * then wraps the SDK client in SdkClient, which passes each AmazonS3Lite call straight to it.
 */
package com.amazon.ws.emr.hadoop.fs.s3.lite;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import com.amazon.ws.emr.hadoop.fs.s3.lite.configuration.S3Configuration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Builder;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.ObjectMetadata;

/**
 * Builds AmazonS3Lite clients on the SDK's S3 client.
 */
public final class AmazonS3LiteClients {
    private static final AmazonS3LiteClients DEFAULT_FACTORY = new AmazonS3LiteClients();

    private AmazonS3LiteClients() {}

    public static AmazonS3LiteClients defaultFactory() {
        return DEFAULT_FACTORY;
    }

    public ClientBuilder clientBuilder() {
        return new ClientBuilder();
    }

    public static final class ClientBuilder {
        /**
         * Defaults are a configuration with no credentials or client settings, no region and no
         * overriders.
         */
        private S3Configuration s3Configuration = S3Configuration.builder().build();
        private String defaultRegion;
        private List<Consumer<AmazonS3Builder<?, ?>>> overriders = Collections.emptyList();

        private ClientBuilder() {}

        public ClientBuilder s3Configuration(S3Configuration s3Configuration) {
            this.s3Configuration = s3Configuration;
            return this;
        }

        /**
         * The region calls go to unless an overrider sets an endpoint.
         */
        public ClientBuilder defaultRegion(String defaultRegion) {
            this.defaultRegion = defaultRegion;
            return this;
        }

        /**
         * Each changes the SDK client's settings, in order, before the client is built.
         */
        public ClientBuilder overriders(List<Consumer<AmazonS3Builder<?, ?>>> overriders) {
            this.overriders = overriders;
            return this;
        }

        public AmazonS3Lite build() {
            AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard();
            // Null credentials or a null client configuration leave the SDK's defaults in place.
            if (s3Configuration.getAwsCredentialsProvider() != null) {
                builder.setCredentials(s3Configuration.getAwsCredentialsProvider());
            }
            if (s3Configuration.getClientConfiguration() != null) {
                builder.setClientConfiguration(s3Configuration.getClientConfiguration());
            }
            // Overriders run after the configuration, so they can replace the credentials or
            // settings. They also run before the region check, so an endpoint they set wins over
            // defaultRegion.
            overriders.forEach(overrider -> overrider.accept(builder));
            // The SDK takes either an endpoint or a region, not both.
            if (builder.getEndpoint() == null && defaultRegion != null) {
                builder.setRegion(defaultRegion);
            }
            // Each build makes a new SDK client.
            return new SdkClient(builder.build());
        }
    }

    private static final class SdkClient implements AmazonS3Lite {
        private final AmazonS3 s3;

        SdkClient(AmazonS3 s3) {
            this.s3 = s3;
        }

        @Override
        public ListObjectsV2Result listObjectsV2(ListObjectsV2Request listObjectsV2Request) {
            return s3.listObjectsV2(listObjectsV2Request);
        }

        @Override
        public ObjectMetadata getObjectMetadata(String bucketName, String key) {
            return s3.getObjectMetadata(bucketName, key);
        }

        @Override
        public boolean doesBucketExist(String bucketName) {
            // The interface's bucket check maps to the SDK's V2 existence call.
            return s3.doesBucketExistV2(bucketName);
        }
    }
}
