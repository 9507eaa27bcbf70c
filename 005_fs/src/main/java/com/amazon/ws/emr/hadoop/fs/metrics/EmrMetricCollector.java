package com.amazon.ws.emr.hadoop.fs.metrics;

import amazon.emr.metrics.MetricsSaver;

import com.amazonaws.metrics.MetricCollector;
import com.amazonaws.metrics.RequestMetricCollector;
import com.amazonaws.metrics.ServiceMetricCollector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An EMR-style metric collector for AWS SDK metrics. The is useful for associating AWS metrics with specific Hadoop
 * operations. For each hadoop operation (HDFS or S3), the AWS SDK is given a request metric collector through the
 * factory.
 *
 * This class is thread safe.
 *
 */
public class EmrMetricCollector extends MetricCollector {

    /**
     * Thread safe MetricCollector factory.
     */
    public static class Factory implements MetricCollector.Factory {

        /**
         * Cached only after a collector starts successfully. While MetricsSaver fails to
         * initialize this stays null, and each call tries to start a new collector.
         */
        private static MetricCollector metricsCollector = null;

        @Override
        public MetricCollector getInstance() {
            synchronized (this) {
                if (metricsCollector == null) {
                    EmrMetricCollector newCollector = new EmrMetricCollector();
                    newCollector.start();
                    // A collector that failed to start is dropped, so getInstance returns null.
                    if (newCollector.isEnabled()) {
                        metricsCollector = newCollector;
                    }
                }
                return metricsCollector;
            }
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(EmrMetricCollector.class);
    /**
     * Volatile so isEnabled() sees start and stop without taking the class lock.
     */
    private volatile boolean isEnabled = false;

    private final RequestMetricCollector requestMetricCollector = new EmrRequestMetricCollector();
    private final ServiceMetricCollector serviceMetricCollector = new EmrServiceMetricCollector();

    private EmrMetricCollector() {}

    @Override
    public boolean start() {
        // Locks the class, so start and stop of any instance are serialized around the static
        // MetricsSaver.
        synchronized (EmrMetricCollector.class) {
            try {
                MetricsSaver.initialize();
                // Set only if initialize returns normally; an exception is logged and start
                // returns false.
                isEnabled = true;
            } catch (Exception e) {
                LOG.error("Unable to start metrics collection", e);
            }
            return isEnabled;
        }
    }

    @Override
    public boolean stop() {
        synchronized (EmrMetricCollector.class) {
            MetricsSaver.shutdown();
            isEnabled = false;
            // Stop always reports success.
            return true;
        }
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public RequestMetricCollector getRequestMetricCollector() {
        return requestMetricCollector;
    }

    @Override
    public ServiceMetricCollector getServiceMetricCollector() {
        return serviceMetricCollector;
    }
}
