/*
 * Empty reply type for a ping: there are no fields to read.
 */
package com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model;

public class PingResponse {
}
