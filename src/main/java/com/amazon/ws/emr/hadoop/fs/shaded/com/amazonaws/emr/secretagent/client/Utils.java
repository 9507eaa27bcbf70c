/*
 * Returns the part of a catalog id before its first slash, so "123/db" yields "123"; null yields
 * null.
 */
package com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client;

public class Utils {
    public static String extractAccountIdFromCatalogId(String catalogId) {

        if (catalogId == null) {
            return null;
        }

        return catalogId.split("/")[0];
    }

}
