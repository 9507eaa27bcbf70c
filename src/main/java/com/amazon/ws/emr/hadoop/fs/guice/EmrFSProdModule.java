/*
 * Supplies the base module's factories with production AWS clients for S3, DynamoDB and SQS, all
 * signing with the one credentials chain built in the constructor. The DynamoDB and SQS clients
 * take their endpoint and signing region from the settings through endpoint(), while the S3
 * builder gets the same values from S3CallOverriders. The entity store is built on the injected
 * DynamoDB client and is initialized before it is returned. The notifier list stays empty unless
 * SQS notification is enabled.
 */
package com.amazon.ws.emr.hadoop.fs.guice;

import com.amazon.ws.emr.hadoop.fs.HadoopConfigurationAWSCredentialsProvider;
import com.amazon.ws.emr.hadoop.fs.dynamodb.Entity;
import com.amazon.ws.emr.hadoop.fs.dynamodb.EntityStore;
import com.amazon.ws.emr.hadoop.fs.dynamodb.impl.NativeDynamoDBEntityStore;
import com.amazon.ws.emr.hadoop.fs.notification.Notifier;
import com.amazon.ws.emr.hadoop.fs.notification.SQSNotifier;
import com.amazon.ws.emr.hadoop.fs.util.AWSEndpointUtils;
import com.amazon.ws.emr.hadoop.fs.util.AWSRegionUtils;
import com.amazon.ws.emr.hadoop.fs.util.ConfigurationUtils;
import com.amazon.ws.emr.hadoop.fs.util.EmrFsUtils;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSCredentialsProviderChain;
import com.amazonaws.auth.EnvironmentVariableCredentialsProvider;
import com.amazonaws.auth.InstanceProfileCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Builder;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.AmazonS3EncryptionClientBuilder;
import com.amazonaws.services.s3.model.CryptoConfiguration;
import com.amazonaws.services.s3.model.CryptoMode;
import com.amazonaws.services.s3.model.EncryptionMaterialsProvider;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * The module EmrFileSystem runs on: AWS clients from the settings, the metadata store on the
 * configured table, and the SQS notifier when notification is on.
 */
public class EmrFSProdModule extends EmrFSBaseModule {
    /**
     * The EncryptionMaterialsProvider class client-side encryption takes its keys from.
     */
    public static final String CSE_MATERIALS_PROVIDER_KEY = "fs.s3.cse.encryptionMaterialsProvider";

    /**
     * One chain for every client this module builds.
     */
    private final AWSCredentialsProvider credentialsProvider;

    public EmrFSProdModule(URI uri, Configuration configuration) {
        super(uri, configuration);
        // The chain tries each provider in this order and uses the first one that yields
        // credentials. The order is Hadoop settings for this URI's scheme, then environment
        // variables, then the role mapped to the current user, then the instance profile. The uri
        // must not be null, because its scheme is read here.
        credentialsProvider = new AWSCredentialsProviderChain(
            new HadoopConfigurationAWSCredentialsProvider(configuration, uri.getScheme()),
            new EnvironmentVariableCredentialsProvider(),
            new UserGroupMappingAWSSessionCredentialsProvider(),
            InstanceProfileCredentialsProvider.getInstance());
    }

    @Override
    protected AWSCredentialsProvider getAwsCredentialsProvider() {
        return credentialsProvider;
    }

    @Override
    protected AmazonS3 createAmazonS3() {
        AmazonS3Builder<?, ?> builder;
        // With client-side encryption on, the encryption builder is used instead of the plain one.
        // Both share the same credentials and overrides below.
        if (ConfigurationUtils.isClientSideEncryptionEnabled(configuration)) {
            Class<? extends EncryptionMaterialsProvider> materials =
                configuration.getClass(CSE_MATERIALS_PROVIDER_KEY, null, EncryptionMaterialsProvider.class);
            // A missing materials setting fails when the S3 client is first built, rather than at
            // the first encrypted read or write.
            if (materials == null) {
                throw new IllegalArgumentException(CSE_MATERIALS_PROVIDER_KEY + " must name the encryption materials "
                    + "provider when client-side encryption is on");
            }
            // Hadoop's ReflectionUtils uses the class's no-argument constructor and passes the
            // configuration in if the class is Configurable.
            builder = AmazonS3EncryptionClientBuilder.standard()
                .withEncryptionMaterials(ReflectionUtils.newInstance(materials, configuration))
                .withCryptoConfiguration(new CryptoConfiguration(CryptoMode.AuthenticatedEncryption));
        } else {
            builder = AmazonS3ClientBuilder.standard();
        }
        builder.setCredentials(credentialsProvider);
        // The overriders run after the credentials are set and give both builder types the same
        // endpoint, region and path-style setting. The second argument is ignored by
        // getS3CallOverriders.
        for (Consumer<AmazonS3Builder<?, ?>> overrider : S3CallOverriders.getS3CallOverriders(configuration, null)) {
            overrider.accept(builder);
        }
        return builder.build();
    }

    @Override
    protected AmazonDynamoDB createAmazonDynamoDB() {
        return AmazonDynamoDBClientBuilder.standard()
            .withCredentials(credentialsProvider)
            .withEndpointConfiguration(endpoint("dynamodb"))
            .build();
    }

    @Override
    protected EntityStore<Entity> createEntityStore(AmazonDynamoDB amazonDynamoDB) {
        NativeDynamoDBEntityStore store = new NativeDynamoDBEntityStore(amazonDynamoDB)
            .withAutoCreateTable(true)
            .withTableName(ConfigurationUtils.getMetadataTableName(configuration))
            .withEtagVerification(ConfigurationUtils.isEtagVerificationEnabled(configuration));
        // The capacities are set before initialize(), so they are already in place when the store
        // initializes on its table.
        store.setReadCapacityUnits(ConfigurationUtils.getDefaultReadCapacity(configuration));
        store.setWriteCapacityUnits(ConfigurationUtils.getDefaultWriteCapacity(configuration));
        store.initialize();
        return store;
    }

    @Override
    protected List<Notifier> getNotifiers() {
        if (!SQSNotifier.isEnabled(configuration)) {
            return Collections.emptyList();
        }
        // The cluster's id names the queue only when the settings name none.
        String jobFlowId = configuration.get(SQSNotifier.QUEUE_NAME) == null ? EmrFsUtils.getJobFlowId() : null;
        // When the settings name a queue, jobFlowId is null here and SQSNotifier relies on the
        // configured name.
        return Collections.<Notifier>singletonList(new SQSNotifier(
            AmazonSQSClientBuilder.standard()
                .withCredentials(credentialsProvider)
                .withEndpointConfiguration(endpoint("sqs"))
                .build(),
            configuration, jobFlowId));
    }

    private EndpointConfiguration endpoint(String serviceName) {
        // The region name serves as the signing region and is paired with the service endpoint
        // from the settings. For example, serviceName "sqs" looks up the SQS endpoint.
        return new EndpointConfiguration(AWSEndpointUtils.getEndpoint(serviceName, configuration),
            AWSRegionUtils.getRegion(configuration).getName());
    }
}
