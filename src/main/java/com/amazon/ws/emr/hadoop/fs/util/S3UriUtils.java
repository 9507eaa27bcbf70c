package com.amazon.ws.emr.hadoop.fs.util;

import java.net.URI;

import org.apache.hadoop.fs.Path;

public final class S3UriUtils {
    private S3UriUtils() {}

    /**
     * The bucket of an s3://bucket/key path. A bucket name that is no valid host name (one with an
     * underscore, say) is still the path's authority.
     */
    public static String pathToBucket(Path path) {
        URI uri = path.toUri();
        return uri.getHost() != null ? uri.getHost() : uri.getAuthority();
    }

    /**
     * The key of an s3://bucket/key path, without the leading "/": "" for the bucket's root.
     */
    public static String pathToKey(Path path) {
        String key = path.toUri().getPath();
        return key.startsWith("/") ? key.substring(1) : key;
    }
}
