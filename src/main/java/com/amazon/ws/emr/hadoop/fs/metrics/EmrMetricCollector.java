package com.amazon.ws.emr.hadoop.fs.metrics;

import amazon.emr.metrics.MetricsSaver;

import com.amazonaws.metrics.MetricCollector;
import com.amazonaws.metrics.RequestMetricCollector;
import com.amazonaws.metrics.ServiceMetricCollector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects metrics for those requests that are issued using
 * com.amazonaws:aws-java-sdk library
 *
 * An EMR-style metric collector for AWS SDK metrics. The is useful for associating AWS metrics with specific Hadoop
 * operations. For each hadoop operation (HDFS or S3), the AWS SDK is given a request metric collector through the
 * factory.
 *
 * This class is thread safe.
 */
public class EmrMetricCollector extends MetricCollector
{
    /**
     * Logger for this class
     */
    private static final Logger LOG = LoggerFactory.getLogger(EmrMetricCollector.class);

    /**
     * Whether metric collection is enabled
     */
    private volatile boolean isEnabled = false;

    /**
     * Request metric collector instance
     */
    private final RequestMetricCollector requestMetricCollector;

    /**
     * Service metric collector instance
     */
    private final ServiceMetricCollector serviceMetricCollector;

    /**
     * Factory returning the shared collector
     */
    public static class Factory implements MetricCollector.Factory
    {

        /**
         * Shared collector, set once metric collection started successfully.
         */
        private static MetricCollector metricsCollector = null;

        /**
         * Caches the collector only after start succeeds. If metrics fail to initialize, this
         * returns null, and the next call tries again with a new collector.
         */
        public MetricCollector getInstance() {
            synchronized(Factory.class) {
                if (null == metricsCollector) {
                    EmrMetricCollector newCollector = new EmrMetricCollector();
                    newCollector.start();
                    if (newCollector.isEnabled()) {
                        metricsCollector = newCollector;
                    }
                }
                return metricsCollector;
            }
        }
    }

    /**
     * Constructor is private to make EmrMetricCollector singleton
     */
    private EmrMetricCollector()
    {
        // Both collectors are process-wide singletons, so every instance reports through the same
        // ones.
        requestMetricCollector = EmrRequestMetricCollector.getInstance();
        serviceMetricCollector = EmrServiceMetricCollector.getInstance();
    }
    /**
      * {@inheritDoc}
      */
     @Override
    public boolean start() {
         // Locks on the class, because MetricsSaver is global state shared by every instance.
         synchronized (EmrMetricCollector.class){
             try {
                 MetricsSaver.initialize();
                 isEnabled = true;
             } catch (Exception e) {
                 LOG.error("Unable to start metrics collection", e);
             }
             // Returns false and stays disabled when initialization throws.
             return isEnabled;
         }
    }

     /**
      * {@inheritDoc}
      */
    @Override
    public boolean stop() {
        // Shutdown runs under the same class lock as start, so the two never interleave.
        synchronized (EmrMetricCollector.class){
            MetricsSaver.shutdown();
            isEnabled = false;
            return true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled() {return isEnabled;}

    /**
     * {@inheritDoc}
     */
    @Override
    public RequestMetricCollector getRequestMetricCollector() {
        return requestMetricCollector;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ServiceMetricCollector getServiceMetricCollector() {
        return serviceMetricCollector;
    }
}
