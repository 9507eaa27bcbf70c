package com.amazon.ws.emr.hadoop.fs.metrics;

import amazon.emr.metrics.MetricsSaver;

import com.amazonaws.metrics.ByteThroughputProvider;
import com.amazonaws.metrics.ServiceLatencyProvider;
import com.amazonaws.metrics.ServiceMetricCollector;

/**
 * Extending ServiceMetricCollector for collecting aws SDK metrics. Required by
 * MetricCollector, implementation is trivial now.
 * A {@link ServiceMetricCollector} that records byte throughput through {@link MetricsSaver}.
 */
public class EmrServiceMetricCollector extends ServiceMetricCollector
{
    /**
     * Development flag gating latency collection; disabled by default.
     */
    private final static boolean isLatencyEnabled = false;

    /**
     * Singleton instance
     */
    private static EmrServiceMetricCollector emrServiceMetricCollector = null;

    /**
     * enforcing singleton property
     */
    private EmrServiceMetricCollector() {}

    /**
     * Return the singleton instance
     *
     * @return a unique EmrServiceMetricCollector
     */
    public static synchronized EmrServiceMetricCollector getInstance() {
        // Created lazily under the class lock, so every caller shares one instance.
        if (emrServiceMetricCollector == null) {
            emrServiceMetricCollector = new EmrServiceMetricCollector();
        }
        return emrServiceMetricCollector;
    }

    /**
     * Collects metric of a network request issued using com.amazonaws:aws-java-sdk. Only byte count are collected.
     *
     * @param byteThroughputProvider provider
     */
    @Override
    public void collectByteThroughput(ByteThroughputProvider byteThroughputProvider) {
        // The metric is named after the throughput type's enum constant. The byte count is
        // recorded as is.
        MetricsSaver.addValue(byteThroughputProvider.getThroughputMetricType().name(),
                              byteThroughputProvider.getByteCount());
    }

    /**
     * Latency is not collected.
     *
     * @param latencyProvider provider
     */
    @Override
    public void collectLatency(ServiceLatencyProvider latencyProvider) {
    }
}
