/*
 * Checks how ConsistencyExceptionHandler.handle treats a ConsistencyException. With no settings it
 * throws back the very instance it was given. With fs.s3.consistent.throwExceptionOnInconsistency
 * set to false it returns normally.
 */
package com.amazon.ws.emr.hadoop.fs.consistency;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.amazon.ws.emr.hadoop.fs.consistency.exception.ConsistencyException;
import com.amazon.ws.emr.hadoop.fs.consistency.exception.NoSuchS3ObjectConsistencyException;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

public class ConsistencyExceptionHandlerTest {
    private final ConsistencyException inconsistency = new NoSuchS3ObjectConsistencyException("gone");

    @Test
    public void rethrowsByDefault() {
        try {
            // Configuration(false) loads no default resources, so the handler sees only its
            // built-in defaults here.
            new ConsistencyExceptionHandler(new Configuration(false)).handle(inconsistency, null, null);
            fail("not rethrown");
        } catch (ConsistencyException e) {
            assertSame(inconsistency, e);
        }
    }

    @Test
    public void onlyLogsWhenConfiguredNotToThrow() throws ConsistencyException {
        Configuration conf = new Configuration(false);
        conf.setBoolean("fs.s3.consistent.throwExceptionOnInconsistency", false);
        // There is no assertion: the test passes only if handle returns without throwing.
        new ConsistencyExceptionHandler(conf).handle(inconsistency, null, null);
    }
}
