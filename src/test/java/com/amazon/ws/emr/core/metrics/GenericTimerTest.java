/*
 * Checks that closing a GenericTimer writes one tab-separated line, holding the name and the
 * elapsed milliseconds, to the file named by the metrics.saver.file system property.
 */
package com.amazon.ws.emr.core.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.ws.emr.hadoop.fs.metrics.ClusterMetrics;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

public class GenericTimerTest {

    @Test
    public void closeRecordsTheMillisecondsSinceItWasMade() throws Exception {
        Path saved = Files.createTempFile("metrics", ".log");
        // This sends the recorded line to a fresh temp file. The property is never cleared, so it
        // stays set for the rest of the JVM.
        System.setProperty("metrics.saver.file", saved.toString());
        try (GenericTimer timer = new GenericTimer(new ClusterMetrics(), "Op")) {
            Thread.sleep(50);
        }
        List<String> lines = Files.readAllLines(saved);
        assertEquals(1, lines.size());
        String[] fields = lines.get(0).split("\t");
        assertEquals("Op", fields[0]);
        // The elapsed time must be at least the 50 ms slept inside the block. The whole line
        // serves as the failure message.
        assertTrue(lines.get(0), Long.parseLong(fields[1]) >= 50);
    }
}
