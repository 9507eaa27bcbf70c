package com.amazon.ws.emr.hadoop.fs.metrics;

import amazon.emr.metrics.MetricsSaver;

import com.amazonaws.Request;
import com.amazonaws.Response;
import com.amazonaws.metrics.RequestMetricCollector;
import com.amazonaws.services.dynamodbv2.model.ConsumedCapacity;
import com.amazonaws.util.AWSRequestMetrics;
import com.google.common.collect.Iterables;
import com.google.common.math.DoubleMath;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.RoundingMode;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The specific implementation of the aws-sdk {@link RequestMetricCollector} used to record the client side request
 * metrics exposed in aws-sdk as {@link AWSRequestMetrics} instances for each request.
 */
public class EmrRequestMetricCollector extends RequestMetricCollector {

    private static final Logger LOG = LoggerFactory.getLogger(EmrRequestMetricCollector.class);

    /**
     * Records one value per request, named "service:request class", holding elapsed milliseconds,
     * exception class and request id. If the response exposes consumed capacity, it then records
     * capacity units.
     */
    @Override
    public void collectMetrics(final Request<?> request, final Response<?> response) {
        final AWSRequestMetrics awsRequestMetrics = request.getAWSRequestMetrics();
        final StringBuilder sb = new StringBuilder();
        sb.append(request.getServiceName());
        sb.append(":");
        sb.append(request.getOriginalRequest().getClass().getCanonicalName());
        final String metricName = sb.toString();

        final String requestID = getProperty(String.class, awsRequestMetrics, AWSRequestMetrics.Field.AWSRequestID);
        final Exception exception = getProperty(Exception.class, awsRequestMetrics, AWSRequestMetrics.Field.Exception);
        // Class.toString prefixes the name, e.g. "class java.io.IOException".
        final String exceptionClassAsString = (exception == null ? null : exception.getClass().toString());

        final double elapsedTimeMillisecondsDouble = awsRequestMetrics.getTimingInfo().getTimeTakenMillisIfKnown();
        // Rounded HALF_UP, e.g. 12.5 ms is recorded as 13.
        long elapsedTimeMilliseconds = DoubleMath.roundToLong(elapsedTimeMillisecondsDouble, RoundingMode.HALF_UP);
        MetricsSaver.addValueWithError(metricName, elapsedTimeMilliseconds, exceptionClassAsString, requestID);

        if (response != null && response.getAwsResponse() != null) {
            //use reflection to extract metrics from ConsumedCapacity if the request records it
            try {
                // getDeclaredMethod sees only methods declared on the result's own class. For
                // other result types the NoSuchMethodException below is ignored.
                final Method get = response.getAwsResponse().getClass().getDeclaredMethod("getConsumedCapacity");
                final ConsumedCapacity consumedCapacity = (ConsumedCapacity) get.invoke(response.getAwsResponse(),
                        null);
                // No capacity was reported; the request value above is already recorded.
                if (consumedCapacity == null) {
                    return;
                }
                // longValue truncates fractional units, e.g. 0.5 is recorded as 0.
                final long capacityUnits = consumedCapacity.getCapacityUnits().longValue();
                final String awsResponse = response.getAwsResponse().getClass().getSimpleName();
                // The metric name is READ- or WRITE- plus the simple class name, e.g.
                // "READ-GetItemResult". Any other result type records nothing.
                switch (awsResponse) {
                    case "BatchGetItemResult":
                    case "GetItemResult":
                    case "QueryResult":
                    case "ScanResult":
                        MetricsSaver.addValueWithError("READ-" + awsResponse, capacityUnits, exceptionClassAsString,
                                requestID);
                        break;
                    case "BatchWriteItemResult":
                    case "DeleteItemResult":
                    case "PutItemResult":
                    case "UpdateItemResult":
                        MetricsSaver.addValueWithError("WRITE-" + awsResponse, capacityUnits, exceptionClassAsString,
                                requestID);
                        break;
                }
            } catch (NoSuchMethodException e) {
                // Ignore because we expect this failure for request types that do not record capacity units
            } catch (IllegalAccessException | InvocationTargetException e) {
                LOG.debug("Error calling getConsumedCapacity()", e);
            }
        }
    }

    /**
     * Returns the first recorded value for the field, or null when none exists. The cast is
     * unchecked, so a value of another type fails as ClassCastException in the caller.
     */
    private static <T> T getProperty(Class<T> clazz, AWSRequestMetrics awsRequestMetrics, AWSRequestMetrics.Field
            property) {
        final List<Object> values = awsRequestMetrics.getProperty(property);
        if (values == null) {
            return null;
        }
        final Object result = Iterables.getFirst(values, null);
        if (result == null) {
            return null;
        }
        return (T) result;
    }
}
