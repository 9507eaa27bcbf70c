package com.amazon.ws.emr.hadoop.fs.util;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.VersionInfo;

public final class EmrFsUtils {
    /**
     * The cluster's own description on an EMR node; its "jobFlowId" is the cluster id.
     */
    private static final String JOB_FLOW_FILE = "/mnt/var/lib/info/job-flow.json";

    private EmrFsUtils() {}

    /**
     * The user agent prefix of the AWS clients: this file system and the Hadoop it runs in.
     */
    public static String getUserAgent(Configuration conf) {
        return "emrfs hadoop/" + VersionInfo.getVersion();
    }

    /**
     * The id of the cluster this node belongs to. Off a cluster there is none and this throws.
     */
    public static String getJobFlowId() {
        try (Reader reader = Files.newBufferedReader(Paths.get(JOB_FLOW_FILE), StandardCharsets.UTF_8)) {
            JsonObject jobFlow = JsonParser.parseReader(reader).getAsJsonObject();
            return jobFlow.get("jobFlowId").getAsString();
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("No job flow id in " + JOB_FLOW_FILE, e);
        }
    }

    public static String getDefaultScheme() {
        return "s3";
    }

    public static String pathToBucket(Path path) {
        return S3UriUtils.pathToBucket(path);
    }

    public static String pathToKey(Path path) {
        return S3UriUtils.pathToKey(path);
    }

    /**
     * The absolute path, without scheme or bucket, of a key: callers qualify it with the file
     * system's URI.
     */
    public static Path keyToPath(String key) {
        return new Path("/" + key);
    }

    public static Path getPathForS3Object(String bucket, String key) {
        return new Path(getDefaultScheme() + "://" + bucket + "/" + key);
    }
}
