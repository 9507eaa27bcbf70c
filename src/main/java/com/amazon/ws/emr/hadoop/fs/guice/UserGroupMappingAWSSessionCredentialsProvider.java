/*
 * Resolves the current Hadoop user to a mapped role on the first getCredentials call. It then
 * builds an STS assume-role provider for that role, caches it and returns its session credentials.
 * Later calls and refresh go to the cached provider.
 */
package com.amazon.ws.emr.hadoop.fs.guice;

import com.amazon.ws.emr.hadoop.fs.util.AWSEndpointUtils;
import com.amazon.ws.emr.hadoop.fs.util.AWSRegionUtils;
import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.STSAssumeRoleSessionCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClientBuilder;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;

/**
 * Session credentials of the IAM role that the settings map the current user, or one of the
 * user's groups, to. The mapping (fs.s3.authorization.roleMapping) is a list of entries
 * separated by ';', each "ROLE_ARN=u:USER,g:GROUP,...". Where no entry applies there are no
 * credentials, and a provider chain goes on to its next provider.
 */
public class UserGroupMappingAWSSessionCredentialsProvider implements AWSCredentialsProvider {
    static final String ROLE_MAPPING_KEY = "fs.s3.authorization.roleMapping";

    /**
     * This is a fresh Hadoop Configuration loaded from the default resources, not the module's
     * configuration.
     */
    private final Configuration configuration;
    /**
     * The field is null until the first successful lookup. After that the mapping is not read
     * again, even if the current user changes.
     */
    private STSAssumeRoleSessionCredentialsProvider roleProvider;

    public UserGroupMappingAWSSessionCredentialsProvider() {
        this.configuration = new Configuration();
    }

    @Override
    public synchronized AWSCredentials getCredentials() {
        if (roleProvider == null) {
            UserGroupInformation user = currentUser();
            String roleArn = mappedRole(user);
            if (roleArn == null) {
                // Throwing lets an enclosing provider chain skip to its next provider.
                throw new SdkClientException("No role is mapped to user " + user.getShortUserName());
            }
            // The user's short name becomes the STS session name.
            roleProvider = new STSAssumeRoleSessionCredentialsProvider.Builder(roleArn, user.getShortUserName())
                .withStsClient(AWSSecurityTokenServiceClientBuilder.standard()
                    .withEndpointConfiguration(new EndpointConfiguration(
                        AWSEndpointUtils.getEndpoint("sts", configuration),
                        AWSRegionUtils.getRegion(configuration).getName()))
                    .build())
                .build();
        }
        return roleProvider.getCredentials();
    }

    private String mappedRole(UserGroupInformation user) {
        List<String> groups = Arrays.asList(user.getGroupNames());
        // An empty mapping splits into one empty entry, which has no '=' and is skipped, so the
        // result is null.
        String mapping = configuration.getTrimmed(ROLE_MAPPING_KEY, "");
        for (String entry : mapping.split(";")) {
            // With the limit of 2, only the first '=' splits the entry. Entries without '=' are
            // skipped.
            String[] roleAndMembers = entry.split("=", 2);
            if (roleAndMembers.length != 2) {
                continue;
            }
            for (String member : roleAndMembers[1].split(",")) {
                String name = member.trim();
                // The first matching member of the first matching entry wins. For example, with
                // "roleA=g:ops;roleB=u:etl,g:dev", user etl in group dev gets roleB.
                if (name.equals("u:" + user.getShortUserName())
                    || (name.startsWith("g:") && groups.contains(name.substring(2)))) {
                    return roleAndMembers[0].trim();
                }
            }
        }
        return null;
    }

    private static UserGroupInformation currentUser() {
        try {
            return UserGroupInformation.getCurrentUser();
        } catch (IOException e) {
            // A failed user lookup surfaces as an SDK exception, so a chain treats it like a
            // missing credential.
            throw new SdkClientException("Unable to tell the current user", e);
        }
    }

    @Override
    public synchronized void refresh() {
        // Calling refresh before any successful getCredentials does nothing.
        if (roleProvider != null) {
            roleProvider.refresh();
        }
    }
}
