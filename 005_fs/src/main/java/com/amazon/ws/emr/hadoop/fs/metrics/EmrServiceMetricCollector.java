package com.amazon.ws.emr.hadoop.fs.metrics;

import amazon.emr.metrics.MetricsSaver;

import com.amazonaws.metrics.ByteThroughputProvider;
import com.amazonaws.metrics.ServiceLatencyProvider;
import com.amazonaws.metrics.ServiceMetricCollector;

/**
 * A {@link ServiceMetricCollector} that records byte throughput through {@link MetricsSaver}.
 */
public class EmrServiceMetricCollector extends ServiceMetricCollector {

    /**
     * Latency is not recorded.
     **/
    private static final boolean isLatencyEnabled = false;

    @Override
    public void collectByteThroughput(ByteThroughputProvider bytesUploadedProvider) {
        // The metric is named after the throughput type's enum constant, and the byte count is
        // recorded unchanged.
        MetricsSaver.addValue(bytesUploadedProvider.getThroughputMetricType().name(), bytesUploadedProvider
                .getByteCount());
    }

    /**
     * Latency is not recorded, so this is a no-op.
     */
    @Override
    public void collectLatency(ServiceLatencyProvider serviceLatencyProvider) {
    }
}
