package com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model;

import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.adapter.GsonFactory;
import com.google.gson.Gson;

import lombok.Getter;

/**
 * One answer of the agent: its HTTP status, its body as the message, and the body decoded to the
 * response type when the status is 200 (null otherwise, where the body is an error text).
 */
@Getter
public class Envelope<T> {
    private static final Gson GSON = GsonFactory.createGson();

    private final int httpStatus;
    private final String message;
    private final T contents;

    public Envelope(String body, Class<T> responseType, int httpStatus) {
        this.httpStatus = httpStatus;
        this.message = body;
        this.contents = httpStatus == 200 ? GSON.fromJson(body, responseType) : null;
    }
}
