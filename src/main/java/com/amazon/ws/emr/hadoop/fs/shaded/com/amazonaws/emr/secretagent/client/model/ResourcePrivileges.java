/*
 * Immutable value pairing a resource ARN with its privilege filter strings, built through a Lombok
 * builder and given a total ordering.
 */
package com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

@Value
@Builder(toBuilder = true)
public class ResourcePrivileges implements Comparable<ResourcePrivileges> {
    @NonNull
    String arn;
    @NonNull
    List<String> privilegeFilters;

    /**
     * Orders by arn, then by filter count, then filter by filter, so ["z"] sorts before ["a","b"]
     * because the shorter list wins before any contents are compared.
     */
    @Override
    public int compareTo(final ResourcePrivileges o) {
        if (this == o) {
            return 0;
        }
        final int arnValue = arn.compareTo(o.arn);
        if (arnValue != 0) {
            return arnValue;
        }
        final int lengthValue = Integer.compare(privilegeFilters.size(), o.privilegeFilters.size());
        if (lengthValue != 0) {
            return lengthValue;
        }
        for (int idx = 0; idx < privilegeFilters.size(); idx++) {
            final int curValue = privilegeFilters.get(idx).compareTo(o.privilegeFilters.get(idx));
            if (curValue != 0) {
                return curValue;
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        // Joins filters with ", " and no brackets, so an empty list prints nothing after the
        // equals sign.
        return "ResourcePrivileges{" +
                "arn='" + arn + '\'' +
                ", privilegeFilters=" + privilegeFilters.stream().collect(Collectors.joining(", ")) +
                '}';
    }
}
