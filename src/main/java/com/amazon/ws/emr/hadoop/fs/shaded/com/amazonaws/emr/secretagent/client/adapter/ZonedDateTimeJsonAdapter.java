/*
 * Converts ZonedDateTime to and from a JSON string for Gson. serialize formats with
 * ISO_ZONED_DATE_TIME, which writes the offset and, for a region zone, the zone id in brackets.
 * deserialize passes the text to ZonedDateTime.parse, which reads that same form, so a value
 * round-trips.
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
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Writes a ZonedDateTime as an ISO-8601 string, the form SecretGsonDeserializer parses back.
 */
public class ZonedDateTimeJsonAdapter implements JsonDeserializer<ZonedDateTime>, JsonSerializer<ZonedDateTime> {

    @Override
    public ZonedDateTime deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
        try {
            return ZonedDateTime.parse(jsonElement.getAsString());
        } catch (DateTimeParseException e) {
            // An unparsable string becomes a JsonParseException, the failure type Gson's callers
            // expect.
            throw new JsonParseException(e);
        }
    }

    @Override
    public JsonElement serialize(ZonedDateTime zonedDateTime, Type type, JsonSerializationContext context) {
        // The bracketed region id is written alongside the offset, so after parsing, the zone
        // keeps the same rules and not just the offset.
        return new JsonPrimitive(DateTimeFormatter.ISO_ZONED_DATE_TIME.format(zonedDateTime));
    }
}
