/*
 * Resolves the endpoint of an AWS service. An endpoint set in the configuration wins; otherwise
 * the endpoint comes from the region that AWSRegionUtils picks.
 */
package com.amazon.ws.emr.hadoop.fs.util;

import org.apache.hadoop.conf.Configuration;

public final class AWSEndpointUtils {
    private AWSEndpointUtils() {}

    /**
     * The endpoint set for the service ("s3", "dynamodb" or "sqs"), else the service's endpoint in
     * the configured region.
     */
    public static String getEndpoint(String serviceName, Configuration conf) {
        String endpoint = conf.getTrimmed(endpointKey(serviceName));
        // A key set only to blanks trims to empty and so counts as unset.
        if (endpoint != null && !endpoint.isEmpty()) {
            return endpoint;
        }
        return AWSRegionUtils.getRegion(conf).getServiceEndpoint(serviceName);
    }

    private static String endpointKey(String serviceName) {
        // DynamoDB and SQS keep their endpoints under the consistent-view keys. Other names follow
        // fs.<name>.endpoint, so "s3" reads fs.s3.endpoint.
        switch (serviceName) {
            case "dynamodb":
                return "fs.s3.consistent.dynamodb.endpoint";
            case "sqs":
                return "fs.s3.consistent.notification.SQS.endpoint";
            default:
                return "fs." + serviceName + ".endpoint";
        }
    }
}
