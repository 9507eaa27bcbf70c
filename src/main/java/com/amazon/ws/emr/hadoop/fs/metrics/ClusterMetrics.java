package com.amazon.ws.emr.hadoop.fs.metrics;

import amazon.emr.metrics.MetricsSaver;

import com.amazon.ws.emr.core.metrics.Metrics;
import com.google.common.math.DoubleMath;

import java.math.RoundingMode;
import java.util.concurrent.TimeUnit;

import javax.measure.unit.SI;
import javax.measure.unit.Unit;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.hadoop.io.retry.RetryPolicies;
import org.apache.hadoop.io.retry.RetryPolicy;
import org.apache.hadoop.io.retry.RetryProxy;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * Metrics implementation for use on a cluster
 * Implementation of {@link Metrics} interface, that forwards calls to {@link MetricsSaver}.
 */
public class ClusterMetrics extends Metrics
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void close()
    {
        // Do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addProperty(String name, CharSequence value)
    {
        // Properties, dates and levels are not supported on the cluster. Callers get an unchecked
        // exception.
        throw new NotImplementedException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addDate(String name, double date)
    {
        throw new NotImplementedException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addCount(String name, double value, Unit<?> unit, int numSamples)
    {
        // Unit and sample count are ignored. The value is rounded half up, so 2.5 records 3. Guava
        // throws ArithmeticException for NaN, infinity or out-of-range values.
        MetricsSaver.addValue(name, DoubleMath.roundToLong(value, RoundingMode.HALF_UP));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addLevel(String name, double value, Unit<?> unit, int numSamples)
    {
        throw new NotImplementedException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addTime(String name, double value, Unit<?> unit, int numSamples)
    {
        // The null cast picks the Exception overload, which then records a plain value without
        // error.
        addTime(name, value, unit, numSamples, (Exception) null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addTime(String name, double value, Unit<?> unit, int numSamples,
                        Exception exception)
    {
        if (exception == null) {
            MetricsSaver.addValue(name, convertToComputerTime(value, unit));
        } else {
            MetricsSaver.addValueWithError(name,  convertToComputerTime(value, unit), exception);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addTime(String name, double value, Unit<?> unit, int numSamples,
                        String exceptionMessage)
    {
        // Always records an error entry, even when the message is null.
        MetricsSaver.addValueWithError(name,  convertToComputerTime(value, unit), exceptionMessage);
    }

    /**
     * Creates a proxy produced by {@link RetryProxy} that retries calls to {@code object}
     * with exponential backoff.
     * @param t Object to retry
     * @param klass Class that we should treat the {@code object} as (static type of {@code object})
     * @param <T> static type of {@code object}
     * @return Proxy that retries calls to {@code object}
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T createRetrier(T t, Class<T> klass)
    {
        // Retry up to 10 times with exponential backoff starting at 2 seconds.
        RetryPolicy retryPolicy = RetryPolicies.exponentialBackoffRetry(10, 2, TimeUnit.SECONDS);

        // Create the proxy
        return (T) RetryProxy.create(klass, t, retryPolicy);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Metrics newMetrics(String name, Pair<String, String>... defaultProperties)
    {
        // Returns a fresh instance. The name and default properties are ignored.
        return new ClusterMetrics();
    }

    /**
     * Converts from any time unit to milliseconds which is the unit used by the metric system
     * on cluster
     * @param value the value to convert
     * @param unit the unit of the value being converted
     * @return the value in milliseconds as a long
     */
    private static long convertToComputerTime(double value, Unit<?> unit)
    {
        // Converts to milliseconds, then rounds half up. For example, 1.5 seconds gives 1500 and
        // 0.4 ms gives 0.
        double time = unit.getConverterTo((Unit) SI.MILLI(SI.SECOND)).convert(value);
        return DoubleMath.roundToLong(time, RoundingMode.HALF_UP);
    }

}
