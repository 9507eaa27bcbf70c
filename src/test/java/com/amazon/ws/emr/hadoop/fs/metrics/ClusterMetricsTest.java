/*
 * Checks what ClusterMetrics writes to the file named by the metrics.saver.file system property:
 * one tab-separated line per recorded count or time. Values are rounded half up, times are
 * converted to milliseconds, and an optional third column carries an error. Property, date and
 * level calls throw NotImplementedException. createRetrier wraps a Callable so that a failing call
 * is made again.
 */
package com.amazon.ws.emr.hadoop.fs.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.amazon.ws.emr.core.metrics.Metrics;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.measure.unit.SI;
import javax.measure.unit.Unit;

import org.junit.Before;
import org.junit.Test;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class ClusterMetricsTest {

    /**
     * This field is built before saveToTempFile sets the property, so the tests rely on the file
     * path being read when a value is recorded.
     */
    private final Metrics metrics = new ClusterMetrics();
    private Path saved;

    @Before
    public void saveToTempFile() throws IOException {
        saved = Files.createTempFile("metrics", ".log");
        System.setProperty("metrics.saver.file", saved.toString());
    }

    @Test
    public void countsAndTimesAreRoundedHalfUpAndTimesRecordedInMilliseconds() throws IOException {
        // Count 2.5 rounds to 3; 1.5 s becomes 1500 ms; 2.5 ms rounds up to 3.
        metrics.addCount("Count", 2.5, Unit.ONE);
        metrics.addTime("Time", 1.5, SI.SECOND);
        metrics.addTime("Time", 2.5, SI.MILLI(SI.SECOND));
        assertEquals(Arrays.asList("Count\t3", "Time\t1500", "Time\t3"), Files.readAllLines(saved));
    }

    @Test
    public void timesWithAnErrorRecordTheError() throws IOException {
        // An exception is written as its toString, a null exception adds no column, and a String
        // is written as given.
        metrics.addTime("Time", 2, SI.SECOND, new IOException("disk"));
        metrics.addTime("Time", 2, SI.SECOND, (Exception) null);
        metrics.addTime("Time", 2, SI.SECOND, "timed out");
        assertEquals(Arrays.asList("Time\t2000\tjava.io.IOException: disk", "Time\t2000", "Time\t2000\ttimed out"),
                     Files.readAllLines(saved));
    }

    @Test
    public void propertiesDatesAndLevelsAreNotSupported() {
        for (Runnable call : Arrays.<Runnable>asList(() -> metrics.addProperty("p", "v"),
                                                     () -> metrics.addDate("d", 1),
                                                     () -> metrics.addLevel("l", 1, Unit.ONE))) {
            try {
                call.run();
                fail("unsupported call accepted");
            } catch (NotImplementedException expected) {
            }
        }
    }

    @Test
    public void retrierRetriesAFailingCall() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        Callable<String> flaky = () -> {
            if (calls.incrementAndGet() == 1) {
                throw new IOException("first call fails");
            }
            return "done";
        };
        // The first call throws IOException, the retrier calls again and gets "done", so there are
        // two calls in all.
        assertEquals("done", metrics.createRetrier(flaky, Callable.class).call());
        assertEquals(2, calls.get());
    }
}
