/*
 * Mutable secret record with Lombok accessors and builder; its expiration time is read and written
 * through a custom Gson adapter.
 */
package com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model;

import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.adapter.ZonedDateTimeJsonAdapter;
import com.google.gson.annotations.JsonAdapter;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder(toBuilder = true)
public class Secret {
    @NonNull String name;
    List<String> adminUsers;
    List<String> accessUsers;
    byte[] secretBytes;
    /**
     * Serialized by the named adapter instead of Gson's default reflection over ZonedDateTime.
     */
    @JsonAdapter(ZonedDateTimeJsonAdapter.class) ZonedDateTime expirationDateTime;
    private String version;

    /**
     * Prints every field except the raw bytes, which always appear as REDACTED; null user lists
     * print as null and a missing expiration as NONE.
     */
    @Override
    public String toString() {
        return "Secret{" +
                "name=" + name +
                " adminUsers=" + (adminUsers == null ? null : adminUsers.stream().collect(Collectors.joining(", "))) +
                " accessUsers=" + (accessUsers == null ? null : accessUsers.stream().collect(Collectors.joining(", "))) +
                " version=" + version +
                " expirationDateTime=" + (expirationDateTime == null ? "NONE" : expirationDateTime.toString()) +
                " secretBytes=REDACTED" +
                '}';
    }
}
