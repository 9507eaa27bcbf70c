/*
 * Carries a set of temporary AWS credentials and turns them into UTF-8 JSON bytes and back, using
 * one shared Gson built by GsonFactory. toBytes and fromBytes form a round trip, so both depend on
 * the same GSON settings. The expiration field also carries a JAXB adapter for XML binding.
 * toBuilder lets a caller copy an instance and change a single field, such as the expiration.
 */
package com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model;

import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.adapter.GsonFactory;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.adapter.ZonedDateTimeXmlAdapter;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

@EqualsAndHashCode
@Builder(toBuilder = true)
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class TemporaryCredentials {

    /**
     * Built once when the class loads and shared by every call; one Gson instance can serve
     * several threads at once.
     */
    private static final Gson GSON = GsonFactory.createGson();

    private String awsAccessKeyId;

    private String awsSecretKey;

    private String sessionToken;

    @XmlJavaTypeAdapter(ZonedDateTimeXmlAdapter.class)
    private ZonedDateTime expiration;

    // The secret key and session token are masked
    @Override
    public String toString() {
        return new StringBuilder().append("TemporaryCredentials{awsAccessKeyId='").append(awsAccessKeyId).append('\'')
                .append(", awsSecretKey='").append(SecretStrings.mask(awsSecretKey)).append('\'')
                .append(", sessionToken='").append(SecretStrings.mask(sessionToken)).append('\'')
                .append(", expiration=").append(expiration).append('}').toString();
    }

    public byte[] toBytes() {
        return GSON.toJson(this).getBytes(StandardCharsets.UTF_8);
    }

    public static TemporaryCredentials fromBytes(byte[] bytes) {
        // A null array throws NullPointerException from the String constructor, and empty input
        // makes Gson return null instead of an object.
        return GSON.fromJson(new String(bytes, StandardCharsets.UTF_8), TemporaryCredentials.class);
    }

}
