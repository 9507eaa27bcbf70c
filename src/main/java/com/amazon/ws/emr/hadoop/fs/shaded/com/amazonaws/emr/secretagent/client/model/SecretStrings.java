/*
 * Masks strings for display by keeping only their leading half.
 */
package com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model;

public final class SecretStrings {
    public static String mask(final String input) {
        if (input == null) {
            return null;
        }
        if (input.isEmpty()) {
            return input;
        }

        // "abcde" has length 5, keeps 2 characters and gives "ab...".
        final int maskLength = input.length() / 2;
        return input.substring(0, maskLength) + "...";
    }
}
