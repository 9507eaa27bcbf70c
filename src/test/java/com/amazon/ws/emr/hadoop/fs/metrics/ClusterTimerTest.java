/*
 * Checks that a ClusterTimer closed by try-with-resources writes one line: the name and elapsed
 * milliseconds, plus any exception set on it. Both timers write to the same temporary file named
 * by metrics.saver.file.
 */
package com.amazon.ws.emr.hadoop.fs.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

public class ClusterTimerTest {

    @Test
    public void closeRecordsTheTimeAndAnyException() throws Exception {
        Path saved = Files.createTempFile("metrics", ".log");
        System.setProperty("metrics.saver.file", saved.toString());
        try (ClusterTimer timer = new ClusterTimer(new ClusterMetrics(), "Op")) {
        }
        // Each timer measures its own time, not the time since the first one.
        Thread.sleep(200);
        try (ClusterTimer timer = new ClusterTimer(new ClusterMetrics(), "Op")) {
            timer.setException(new IOException("disk"));
        }
        List<String> lines = Files.readAllLines(saved);
        assertEquals(2, lines.size());
        assertTrue(lines.get(0), lines.get(0).matches("Op\t\\d+"));
        assertTrue(lines.get(1), lines.get(1).matches("Op\t\\d+\tjava.io.IOException: disk"));
        // The 200 ms sleep happens before the second timer is made, so a value below 200 shows the
        // sleep was left out of its time.
        assertTrue(lines.get(1), Long.parseLong(lines.get(1).split("\t")[1]) < 200);
    }
}
