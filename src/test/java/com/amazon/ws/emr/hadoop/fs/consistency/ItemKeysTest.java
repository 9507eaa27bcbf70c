/*
 * Checks the two-way mapping between a bucket plus S3 key and an ItemKey. The hash key is the
 * slash-prefixed bucket and parent path, and the range key is the last path segment.
 */
package com.amazon.ws.emr.hadoop.fs.consistency;

import static org.junit.Assert.assertEquals;

import com.amazon.ws.emr.hadoop.fs.dynamodb.ItemKey;
import org.junit.Test;

public class ItemKeysTest {

    @Test
    public void keysMapToParentAndNameAndBack() {
        assertEquals(new ItemKey("/bkt/a/b", "c"), ItemKeys.toItemKey("bkt", "a/b/c"));
        // A trailing slash is dropped first, so "a/b/" maps like "a/b". An empty key maps to the
        // bucket itself with range key "_$folder$".
        assertEquals(new ItemKey("/bkt/a", "b"), ItemKeys.toItemKey("bkt", "a/b/"));
        assertEquals(new ItemKey("/bkt", "c"), ItemKeys.toItemKey("bkt", "c"));
        assertEquals(new ItemKey("/bkt", "_$folder$"), ItemKeys.toItemKey("bkt", ""));

        assertEquals("a/b/c", ItemKeys.getS3Key(new ItemKey("/bkt/a/b", "c")));
        assertEquals("c", ItemKeys.getS3Key(new ItemKey("/bkt", "c")));
        // With true, "_$folder$" is appended to the rebuilt key: ("/bkt/a", "b") gives
        // "a/b_$folder$".
        assertEquals("a/b_$folder$", ItemKeys.getS3KeyFromMetadata(new ItemKey("/bkt/a", "b"), true));
        assertEquals("_$folder$", ItemKeys.getS3KeyFromMetadata(ItemKeys.toItemKey("bkt", ""), true));
    }
}
