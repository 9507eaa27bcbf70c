/*
 * Holds the numeric user id returned after storing credentials; -1 marks an instance made with the
 * no-args constructor.
 */
package com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model;

import lombok.Builder;

@Builder
public class StoreUserCredentialResponse {
    private int userId;

    public StoreUserCredentialResponse() {
        this.userId = -1;
    }

    public StoreUserCredentialResponse(int userId) {
        this.userId = userId;
    }

    public int getUserId() {
        return userId;
    }

}
