package com.amazon.ws.emr.hadoop.fs.guice;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.amazon.ws.emr.hadoop.fs.util.AWSEndpointUtils;
import com.amazon.ws.emr.hadoop.fs.util.AWSRegionUtils;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3Builder;
import org.apache.hadoop.conf.Configuration;

/**
 * What the settings change in every S3 call: the endpoint (fs.s3.endpoint, else the region's) and
 * path-style access (fs.s3.pathStyleAccess).
 */
public final class S3CallOverriders {
    public static final String PATH_STYLE_ACCESS_KEY = "fs.s3.pathStyleAccess";

    private S3CallOverriders() {}

    /**
     * @param ignored the command line passes null; nothing here reads it
     */
    public static List<Consumer<AmazonS3Builder<?, ?>>> getS3CallOverriders(Configuration conf, Object ignored) {
        String endpoint = AWSEndpointUtils.getEndpoint("s3", conf);
        String signingRegion = AWSRegionUtils.getRegion(conf).getName();
        boolean pathStyleAccess = conf.getBoolean(PATH_STYLE_ACCESS_KEY, false);

        List<Consumer<AmazonS3Builder<?, ?>>> overriders = new ArrayList<>();
        overriders.add(builder -> builder.setEndpointConfiguration(new EndpointConfiguration(endpoint, signingRegion)));
        overriders.add(builder -> builder.setPathStyleAccessEnabled(pathStyleAccess));
        return overriders;
    }
}
