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
 * Implementation of {@link Metrics} interface, that forwards calls to {@link MetricsSaver}.
 */
public class ClusterMetrics extends Metrics {

  /**
   * Nothing to release, so closing is a no-op.
   */
  @Override
  public void close() {
    return;
  }

  @Override
  public void addProperty(String name, CharSequence val) {
    throw new NotImplementedException();
  }

  @Override
  public void addDate(String name, double value) {
    throw new NotImplementedException();
  }

  @Override
  public void addCount(String name, double value, Unit<?> unit, int decimals) {
    // Unit and decimals are ignored and only the rounded value is recorded; HALF_UP rounds ties
    // away from zero, so 2.5 becomes 3 and -2.5 becomes -3.
    MetricsSaver.addValue(name, DoubleMath.roundToLong(value, RoundingMode.HALF_UP));
  }

  @Override
  public void addLevel(String name, double val, Unit<?> unit, int p) {
    throw new NotImplementedException();
  }

  @Override
  public void addTime(String name, double duration, Unit<?> unit, int p) {
    addTime(name, duration, unit, p, (Exception) null);
  }

  @Override
  public void addTime(String name, double duration, Unit<?> unit, int precision, Exception exception) {
    // A null exception records a plain value; otherwise the same value is recorded as an error.
    if (exception == null) {
      MetricsSaver.addValue(name, convertToComputerTime(duration, unit));
    } else {
      MetricsSaver.addValueWithError(name, convertToComputerTime(duration, unit), exception);
    }
  }

  @Override
  public void addTime(String name, double duration, Unit<?> unit, int precision, String exception) {
    // This overload always records an error value, whatever the string holds.
    MetricsSaver.addValueWithError(name, convertToComputerTime(duration, unit), exception);
  }

  /**
   * Creates a proxy produced by {@link RetryProxy} that retries calls to {@code object}
   * with exponential backoff.
   * @param object Object to retry
   * @param interfaceClass Class that we should treat the {@code object} as (static type of {@code object})
   * @param <T> static type of {@code object}
   * @return Proxy that retries calls to {@code object}
   */
  @Override
  public <T> T createRetrier(final T object, final Class<T> interfaceClass) {
      // Up to 10 retries, sleeping from a 2-second base that grows exponentially between attempts.
      final RetryPolicy retryPolicy = RetryPolicies.exponentialBackoffRetry(10, 2, TimeUnit.SECONDS);
      final T proxy = (T) RetryProxy.create(interfaceClass, object, retryPolicy);
      return proxy;
    }

  @Override
  public Metrics newMetrics(String ns, Pair<String, String>... dims) {
    // Namespace and dimensions are ignored; every call returns a new instance.
    return new ClusterMetrics();
  }

  /**
   * Converts to whole milliseconds with HALF_UP rounding, e.g. 1.5 seconds becomes 1500 and 2.5 ms
   * becomes 3. roundToLong throws ArithmeticException for NaN, infinite or out-of-range values.
   */
  private static long convertToComputerTime(double duration, Unit<?> unit) {
    final double converted = unit.getConverterTo(SI.MILLI(SI.SECOND)).convert(duration);
    return DoubleMath.roundToLong(converted, RoundingMode.HALF_UP);
  }
}
