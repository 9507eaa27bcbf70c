/*
 * Each constructor stores a supplier that builds a fresh page iterator, and iterator() flattens
 * those pages into single entries. Every call to iterator(), and so every isEmpty, starts paging
 * again from the request's first position and makes new S3 calls. The first constructor pages with
 * listObjects and listNextBatchOfObjects and may stop at endKey. The second pages with
 * continuation tokens and lists to the end. page merges one page's objects and prefixes and sorts
 * them by key.
 */
package com.amazon.ws.emr.hadoop.fs.s3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

import com.amazon.ws.emr.hadoop.fs.s3.lite.AmazonS3Lite;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.google.common.collect.AbstractIterator;
import org.apache.commons.lang3.tuple.Pair;

/**
 * A whole listing, fetched page by page as it is iterated. Each entry is either an object (left)
 * or a common prefix (right), in key order. Each iteration lists again from the request's start.
 */
public class S3ObjectListing implements Iterable<Pair<S3ObjectSummary, String>> {
    /**
     * A supplier rather than one iterator, so each iteration gets its own paging state.
     */
    private final Supplier<Iterator<List<Pair<S3ObjectSummary, String>>>> pages;
    private final String endKey;

    /**
     * @param endKey the last key listed: the listing stops at the first key or prefix after it, so
     *               a listing whose marker is this end key goes on with the next key. Null lists
     *               to the end.
     */
    public S3ObjectListing(AmazonS3 s3, ListObjectsRequest request, String endKey) {
        this.endKey = endKey;
        this.pages = () -> new AbstractIterator<List<Pair<S3ObjectSummary, String>>>() {
            private ObjectListing listing;

            @Override
            protected List<Pair<S3ObjectSummary, String>> computeNext() {
                // The first call lists from the request; later pages are fetched only while the
                // previous one was truncated.
                if (listing == null) {
                    listing = s3.listObjects(request);
                } else if (listing.isTruncated()) {
                    listing = s3.listNextBatchOfObjects(listing);
                } else {
                    return endOfData();
                }
                return page(listing.getObjectSummaries(), listing.getCommonPrefixes());
            }
        };
    }

    public S3ObjectListing(AmazonS3Lite s3, ListObjectsV2Request request) {
        this.endKey = null;
        // Captured once because paging overwrites the token on the shared request; each new
        // iteration puts this first token back, so repeated iterations start at the same place.
        String firstToken = request.getContinuationToken();
        this.pages = () -> new AbstractIterator<List<Pair<S3ObjectSummary, String>>>() {
            private ListObjectsV2Result result;

            @Override
            protected List<Pair<S3ObjectSummary, String>> computeNext() {
                if (result == null) {
                    request.setContinuationToken(firstToken);
                } else if (result.isTruncated()) {
                    request.setContinuationToken(result.getNextContinuationToken());
                } else {
                    return endOfData();
                }
                result = s3.listObjectsV2(request);
                return page(result.getObjectSummaries(), result.getCommonPrefixes());
            }
        };
    }

    public boolean isEmpty() {
        // Builds a new iterator, so this costs at least one listing call and shares no state with
        // later iterations.
        return !iterator().hasNext();
    }

    @Override
    public Iterator<Pair<S3ObjectSummary, String>> iterator() {
        Iterator<List<Pair<S3ObjectSummary, String>>> pageIterator = pages.get();
        return new AbstractIterator<Pair<S3ObjectSummary, String>>() {
            private Iterator<Pair<S3ObjectSummary, String>> entries = Collections.emptyIterator();

            @Override
            protected Pair<S3ObjectSummary, String> computeNext() {
                // Loops past empty pages: a page with no objects and no prefixes yields nothing,
                // but paging goes on.
                while (!entries.hasNext()) {
                    if (!pageIterator.hasNext()) {
                        return endOfData();
                    }
                    entries = pageIterator.next().iterator();
                }
                Pair<S3ObjectSummary, String> entry = entries.next();
                // String.compareTo decides. Example: with endKey "b/2", "b/2" is returned and
                // "b/3" ends the listing; once endOfData is returned, no further pages are
                // fetched.
                if (endKey != null && key(entry).compareTo(endKey) > 0) {
                    return endOfData();
                }
                return entry;
            }
        };
    }

    /**
     * One page's objects and common prefixes merged in key order, as S3 lists them.
     */
    private static List<Pair<S3ObjectSummary, String>> page(List<S3ObjectSummary> objects, List<String> prefixes) {
        List<Pair<S3ObjectSummary, String>> entries = new ArrayList<>();
        for (S3ObjectSummary object : objects) {
            entries.add(Pair.of(object, null));
        }
        for (String prefix : prefixes) {
            entries.add(Pair.of(null, prefix));
        }
        // Prefixes land among objects by key. Example: prefix "a/" sorts before object "b.txt".
        entries.sort(Comparator.comparing(S3ObjectListing::key));
        return entries;
    }

    private static String key(Pair<S3ObjectSummary, String> entry) {
        // Object entries use the object's key, and prefix entries use the prefix string.
        return entry.getLeft() != null ? entry.getLeft().getKey() : entry.getRight();
    }
}
