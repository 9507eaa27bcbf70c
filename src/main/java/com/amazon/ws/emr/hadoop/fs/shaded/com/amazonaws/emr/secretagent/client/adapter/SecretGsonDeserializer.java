/*
 * Builds a Secret from a JSON object and is registered by GsonFactory for the Secret type. The
 * four required fields are checked for presence first. Then secretBytes is read either as a JSON
 * array of byte values or as a Base64 string, and the user lists are copied into string lists.
 * expirationDateTime is set only when it is present and not JSON null. Type mismatches raised by
 * Gson's accessors are rethrown as JsonParseException.
 */
package com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.adapter;

import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.Secret;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import org.apache.commons.codec.binary.Base64;

import java.lang.reflect.Type;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A custom GSON de-serializer for encoded secrets.  This (de)serializer is required because the content of secret
 * bytes in the entity for secrets is a Base 64 encoded string, and in the client must be converted to a byte
 * representation in Java.
 */
public class SecretGsonDeserializer implements JsonDeserializer<Secret> {

    @Override
    public Secret deserialize(
            JsonElement jsonElement,
            Type type,
            JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {

        // A JSON array, string or null at the root is rejected before any field is read.
        if (!jsonElement.isJsonObject()) {
            throw new JsonParseException("root not object");
        }

        final JsonObject jsonObject = jsonElement.getAsJsonObject();
        // This checks presence only: a field written as JSON null passes, because get returns
        // JsonNull rather than null.
        checkField(jsonObject, "secretBytes");
        checkField(jsonObject, "name");
        checkField(jsonObject, "accessUsers");
        checkField(jsonObject, "adminUsers");
        try {
            byte[] secretBytes = null;
            JsonElement secretElement = jsonObject.get("secretBytes");
            // Either encoding is accepted; for example, [1, 2] and the Base64 string "AQI=" both
            // yield the bytes {1, 2}.
            if (secretElement.isJsonArray()) {
                // secretBytes sent as an array of bytes
                secretBytes = convertToByte(secretElement.getAsJsonArray());
            } else {
                // Secret store sends secret bytes as base64 string.
                String base64Secret = jsonObject.get("secretBytes").getAsString();
                secretBytes = Base64.decodeBase64(base64Secret);
            }
            final Secret.SecretBuilder builder = Secret.builder()
                    .name(jsonObject.get("name").getAsString())
                    .accessUsers(convertToString(jsonObject.get("accessUsers").getAsJsonArray()))
                    .adminUsers(convertToString(jsonObject.get("adminUsers").getAsJsonArray()))
                    .secretBytes(secretBytes);

            JsonElement expiration = jsonObject.get("expirationDateTime");
            // An absent field and an explicit null are treated alike, leaving the expiration unset
            // on the builder.
            if (expiration != null && !expiration.isJsonNull()) {
                builder.expirationDateTime(ZonedDateTime.parse(jsonObject.get("expirationDateTime").getAsString()));
            }
            return builder.build();
        } catch (ClassCastException | IllegalStateException e) {
            // For example, getAsJsonArray on a non-array throws IllegalStateException, which
            // reaches the caller as a parse error.
            throw new JsonParseException("Wrong type for field", e);
        }
    }


    private List<String> convertToString(JsonArray array) {
        List<String> result = new ArrayList<>(array.size());
        Iterator<JsonElement> iter = array.iterator();
        while (iter.hasNext()) {
            result.add(iter.next().getAsString());
        }
        return result;
    }

    private byte[] convertToByte(JsonArray array) {
        // The array is sized to the element count and filled in order, so each byte's index
        // matches its JSON position.
        byte[] result = new byte[array.size()];
        final Iterator<JsonElement> iterator = array.iterator();
        int idx = 0;
        while (iterator.hasNext()) {
            result[idx] = iterator.next().getAsByte();
            idx++;
        }
        return result;
    }


    private void checkField(JsonObject jsonObject, String field) {
        // The field's value is not checked; a wrong type is caught later by the accessors in
        // deserialize.
        if (jsonObject.get(field) == null) {
            throw new JsonParseException("Missing field: " + field);
        }
    }

}
