/*
 * Holds the sink and metric name a concrete timer reports to; close, called at the end of
 * try-with-resources, records the measurement.
 */
package com.amazon.ws.emr.core.metrics;

public abstract class Timer<T extends Metrics> implements AutoCloseable {
    private final T metrics;
    private final String name;

    public Timer(T metrics, String name) {
        this.metrics = metrics;
        this.name = name;
    }

    public T getMetrics() {
        return metrics;
    }

    public String getName() {
        return name;
    }

    @Override
    public abstract void close();
}
