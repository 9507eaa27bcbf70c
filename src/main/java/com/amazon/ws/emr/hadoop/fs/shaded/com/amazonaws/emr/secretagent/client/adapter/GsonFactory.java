package com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.adapter;

import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.Secret;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Date;

/** Utility class that creates instances of Gson. */
public final class GsonFactory {

    /** Creates an instance of Gson with all necessary adapters. */
    public static Gson createGson() {
        return createBuilder().create();
    }

    /** Returns a GsonBuilder instance with all necessary adapters. */
    public static GsonBuilder createBuilder() {
        // Returns the builder so callers can add settings before create(); every call makes new
        // adapter instances.
        return new GsonBuilder()
                .registerTypeAdapter(Secret.class, new SecretGsonDeserializer())
                .registerTypeAdapter(Date.class, new DateAdapter())
                .registerTypeAdapter(ZonedDateTime.class, new ZonedDateTimeJsonAdapter())
                .registerTypeAdapter(Duration.class, new DurationAdapter());
    }

    /**
     * Holds only static factories and is never instantiated.
     */
    private GsonFactory() {
    }
}
