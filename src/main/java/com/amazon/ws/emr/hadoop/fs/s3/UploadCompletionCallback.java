package com.amazon.ws.emr.hadoop.fs.s3;

import java.io.IOException;

/**
 * Runs once an upload has completed: with the single put's result, or with the multipart upload's
 * result (the other one is null).
 */
public interface UploadCompletionCallback<P, M> {
    void execute(P putObjectResult, M multipartUploadResult) throws IOException;
}
