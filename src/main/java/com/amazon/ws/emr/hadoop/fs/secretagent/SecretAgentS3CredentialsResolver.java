/*
 * Builds a credentials provider for each S3 call, with the calls' credentials coming from the
 * secret agent. The client and file system owner given at construction are handed to every
 * provider it creates.
 */
package com.amazon.ws.emr.hadoop.fs.secretagent;

import com.amazon.ws.emr.hadoop.fs.identity.FileSystemOwner;
import com.amazon.ws.emr.hadoop.fs.rolemapping.S3CredentialsResolver;
import com.amazon.ws.emr.hadoop.fs.s3.lite.call.S3Call;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.SecretAgentClient;
import com.amazonaws.auth.AWSCredentialsProvider;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SecretAgentS3CredentialsResolver implements S3CredentialsResolver{

    private final SecretAgentClient secretAgentClient;
    private final FileSystemOwner fileSystemOwner;


    public SecretAgentS3CredentialsResolver(final SecretAgentClient secretAgentClient,
                                            final FileSystemOwner fileSystemOwner) {
        this.secretAgentClient = secretAgentClient;
        this.fileSystemOwner = fileSystemOwner;
    }

    /**
     * Each call gets a new provider, so cached credentials are never shared between calls.
     */
    @Override
    public AWSCredentialsProvider resolve(final S3Call s3Call) {
        return new SecretAgentS3CredentialsProvider(secretAgentClient, fileSystemOwner, s3Call);
    }


}
