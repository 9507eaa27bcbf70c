package com.amazon.ws.emr.hadoop.fs.notification;

import java.util.List;

import org.apache.hadoop.fs.Path;

/**
 * Interface for receiving EMRFS operation consistency notifications.
 *
 */
public interface Notifier {
    /**
     * Specifies the API methods which can be instrumented for consistency
     * notification
     *
     */
    public enum Api {
        /**
         * Each constant names the EMRFS operation reported in a notification. Only Rename passes a
         * second path; the others pass null for it.
         */
        Create,
        Delete,
        GetFileStatus,
        ListStatus,
        Mkdirs,
        Open,
        Rename
    }

    /**
     * Receive notification:some number of objects were valid in DynamoDB but not in S3.
     * @param api The operation EMRFS performed
     * @param path The path argument for the operation
     * @param secondPath The second path argument for the operation or null (only rename has 2 path arguments)
     * @param inconsistentPaths The invalid S3 paths
     */
    public void inconsistency(Api api, Path path, Path secondPath, List<Path> inconsistentPaths);
}
