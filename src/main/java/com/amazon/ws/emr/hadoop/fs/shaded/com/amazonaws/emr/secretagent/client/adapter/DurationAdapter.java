/*
 * Converts java.time.Duration to and from a JSON string for Gson. serialize writes
 * Duration.toString and deserialize reads it back with Duration.parse, so fifteen minutes
 * round-trips as "PT15M".
 */
package com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.time.Duration;
import java.time.format.DateTimeParseException;

/**
 * Writes a Duration as an ISO-8601 string such as "PT15M".
 */
public class DurationAdapter implements JsonDeserializer<Duration>, JsonSerializer<Duration> {

    @Override
    public Duration deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
        try {
            return Duration.parse(jsonElement.getAsString());
        } catch (DateTimeParseException e) {
            // Text that is no ISO-8601 duration, such as "15 minutes", surfaces as Gson's own
            // JsonParseException, so fromJson callers catch a single failure type.
            throw new JsonParseException(e);
        }
    }

    @Override
    public JsonElement serialize(Duration duration, Type type, JsonSerializationContext context) {
        return new JsonPrimitive(duration.toString());
    }
}
