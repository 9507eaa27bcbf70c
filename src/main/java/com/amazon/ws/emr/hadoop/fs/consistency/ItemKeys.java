package com.amazon.ws.emr.hadoop.fs.consistency;

import com.amazon.ws.emr.hadoop.fs.dynamodb.ItemKey;

/**
 * Maps S3 keys to metadata item keys and back. The hash key is "/" + bucket + the key's parent
 * folder, the range key its last name: "a/b/c" in bucket "bkt" is ("/bkt/a/b", "c"), and "a/b/"
 * the same as "a/b". The bucket root has the folder marker as its range key.
 */
public final class ItemKeys {
    /** Suffix of the S3 object that marks a folder, and the range key of the bucket root. */
    public static final String FOLDER_SUFFIX = "_$folder$";

    private ItemKeys() {}

    public static ItemKey toItemKey(String bucketName, String key) {
        String path = key.endsWith("/") ? key.substring(0, key.length() - 1) : key;
        if (path.isEmpty()) {
            return new ItemKey("/" + bucketName, FOLDER_SUFFIX);
        }
        int slash = path.lastIndexOf('/');
        String hashKey = slash < 0 ? "/" + bucketName : "/" + bucketName + "/" + path.substring(0, slash);
        return new ItemKey(hashKey, path.substring(slash + 1));
    }

    /**
     * @return the S3 key of the item, without a trailing "/"; "" for the bucket root
     */
    public static String getS3Key(ItemKey itemKey) {
        String hashKey = itemKey.getHashKey();
        int slash = hashKey.indexOf('/', 1);
        if (slash < 0) {
            return FOLDER_SUFFIX.equals(itemKey.getRangeKey()) ? "" : itemKey.getRangeKey();
        }
        return hashKey.substring(slash + 1) + "/" + itemKey.getRangeKey();
    }

    /**
     * @return the key of the S3 object behind the item: a directory's is its folder marker
     */
    public static String getS3KeyFromMetadata(ItemKey itemKey, boolean isDirectory) {
        String key = getS3Key(itemKey);
        return isDirectory ? key + FOLDER_SUFFIX : key;
    }
}
