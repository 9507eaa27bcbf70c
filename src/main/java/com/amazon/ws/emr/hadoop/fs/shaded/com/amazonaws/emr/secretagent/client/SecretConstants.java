package com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Names and user lists shared by callers that read or write the KDC admin password secret.
 */
public class SecretConstants {

    /**
     * The fixed secret to hold KDC admin password.
     */
    public static final String KDC_ADMIN_PASSWORD_NAME = "emr.v1.kdc.adminpassword";

    /**
     * The admin user list to operate on KDC admin secret.
     */
    public static final List<String> KDC_ADMIN_PASSWORD_ADMIN_USERS = ImmutableList.of("hadoop");
}
