package com.amazon.ws.emr.hadoop.fs.notification;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

/**
 * A EMRFS consistency SQS message notification message which details the
 * operation which is performed and the path which is inconsistent.
 *
 */
public class InconsistencySQSMessage extends AbstractSQSMessage {

    // The inconsistent paths
    private List<String> inconsistentPaths = new ArrayList<String>();

    // True if inconsistent paths have been truncated
    private boolean truncated;

    // The inconsistent paths count
    private int numInconsistentPaths;

    /**
     *
     * @param conf configuration to read consistency config from
     * @param api  API which caused the inconsistency
     * @param arg0 path argument to the API
     * @param arg1 second path argument to the API (needed for rename only)
     * @param inconsistentPaths the inconsistent paths to report
     */
    public InconsistencySQSMessage(Configuration conf, Notifier.Api api, Path arg0,
            Path arg1, List<Path> inconsistentPaths) {
        super(conf, api, arg0, arg1);

        // The count is taken from the full list before truncation, so it can be larger than the
        // number of paths kept in inconsistentPaths.
        numInconsistentPaths = inconsistentPaths.size();
        truncated = false;
        int pathReportLimit = conf.getInt("fs.s3.consistent.notification.SQS.pathReportLimit", 10);
        for (Path inconsistentPath : inconsistentPaths) {
            this.inconsistentPaths.add(inconsistentPath.toString());
            // The check comes after the add, so at most pathReportLimit paths are kept. With the
            // default limit of 10 and 25 inconsistent paths, the first 10 are kept, truncated is
            // set and the count stays 25.
            if (this.inconsistentPaths.size() >= pathReportLimit) {
                truncated = this.inconsistentPaths.size() < numInconsistentPaths;
                break;
            }
        }
    }

    /**
     * Return the list of inconsistent paths (possibly truncated).
     * @return List of <code>inconsistentPaths</code>.
     */
    public List<String> getInconsistentPaths() {
        return this.inconsistentPaths;
    }

    /**
     * Return the truncated status of the list of inconsistent paths.
     * @return <code>truncated</code>.
     */
    public boolean isTruncated() {
        return this.truncated;
    }

    /**
     * Return the count of inconsistent paths.
     * @return <code>numInconsistentPaths</code>.
     */
    public int getNumInconsistentPaths() {
        return this.numInconsistentPaths;
    }
}
