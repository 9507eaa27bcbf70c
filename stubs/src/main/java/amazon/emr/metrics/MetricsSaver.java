/*
 * Stand-in for amazon.emr.metrics.MetricsSaver, the cluster's metrics library, which no package
 * registry serves. It has only the members this project calls. Each value it is given is appended
 * as one tab-separated line to the file named by the system property "metrics.saver.file"
 * (default: metrics-saver.log in java.io.tmpdir), where a run can read it:
 *   name  value             a value
 *   name  value  error...   a value recorded with its error
 */
package amazon.emr.metrics;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collections;

public class MetricsSaver {

    private MetricsSaver() {}

    /** Makes sure the file can be written; throws if it cannot. */
    public static synchronized void initialize() throws IOException {
        Path file = file().toAbsolutePath();
        Files.createDirectories(file.getParent());
        Files.write(file, new byte[0], StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** Every value is written when it is given, so there is nothing left to flush. */
    public static synchronized void shutdown() {}

    public static void addValue(String name, long value) {
        record(name + "\t" + value);
    }

    public static void addValueWithError(String name, long value, String error, String message) {
        record(name + "\t" + value + "\t" + error + "\t" + message);
    }

    public static void addValueWithError(String name, long value, Exception exception) {
        record(name + "\t" + value + "\t" + exception);
    }

    public static void addValueWithError(String name, long value, String error) {
        record(name + "\t" + value + "\t" + error);
    }

    private static synchronized void record(String line) {
        try {
            Files.write(file(), Collections.singletonList(line), StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Path file() {
        return Paths.get(System.getProperty("metrics.saver.file",
                Paths.get(System.getProperty("java.io.tmpdir"), "metrics-saver.log").toString()));
    }

    /** Measures the milliseconds since it was made. */
    public static class StopWatch {
        private final long start = System.nanoTime();

        public long elapsedTime() {
            return (System.nanoTime() - start) / 1_000_000;
        }
    }
}
