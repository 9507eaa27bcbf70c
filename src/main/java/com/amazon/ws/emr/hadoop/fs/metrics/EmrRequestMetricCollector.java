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
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects Metrics on cluster machine on network requests issued using com.amazonaws:aws-java-sdk
 * and saves them through the {@link MetricsSaver} api
 * The specific implementation of the aws-sdk {@link RequestMetricCollector} used to record the client side request
 * metrics exposed in aws-sdk as {@link AWSRequestMetrics} instances for each request.
 */
public class EmrRequestMetricCollector extends RequestMetricCollector
{
    /**
     * Logger for this class
     */
    private static final Logger LOG = LoggerFactory.getLogger(EmrRequestMetricCollector.class);

    /**
     * Singleton instance
     */
    private static EmrRequestMetricCollector emrRequestMetricCollector = null;

    /**
     * Suffix of the metric name holding the time taken by an AWS call
     */
    private final String DELAY = "Delay";

    /**
     * Prefix of the metric name holding the read units consumed by a DynamoDB call
     */
    private final String DDB_READ_UNIT = "DdbReadUnit";

    /**
     * Prefix of the metric name holding the write units consumed by a DynamoDB call
     */
    private final String DDB_WRITE_UNIT = "DdbWriteUnit";

    /**
     * Constructor is private to make EmrRequestMetricCollector singleton
     */
    private EmrRequestMetricCollector(){}


    /**
     * Return the singleton instance
     *
     * @return a unique EmrRequestMetricCollector
     */
    public static synchronized EmrRequestMetricCollector getInstance() {
        // Created lazily under the class lock, so all callers share one instance.
        if (emrRequestMetricCollector == null) {
            emrRequestMetricCollector = new EmrRequestMetricCollector();
        }
        return emrRequestMetricCollector;
    }

    /**
     * Collects metrics of a network request issued using com.amazonaws:aws-java-sdk and calls
     * <code>MetricsSaver</code> api to save them.
     * Only latency of the network and the consumed capacity units of dynamodb calls are emitted as metric.
     *
     * @param request the request to collect metrics
     * @param response associated response
     *
     */
    @Override
    public void collectMetrics(Request<?> request, Response<?> response) {
        // Get the request statistics
        AWSRequestMetrics awsRequestMetrics = request.getAWSRequestMetrics();

        // Get Metric Key
        String name = getRequestMetricKey(request);

        // Reads the exception class name and the request id
        Throwable exception = getProperty(Throwable.class, awsRequestMetrics, AWSRequestMetrics.Field.Exception);
        // The request id is recorded in the message slot of an error entry.
        String errorMessage = getProperty(String.class, awsRequestMetrics, AWSRequestMetrics.Field.AWSRequestID);
        // The class's toString, e.g. "class java.io.IOException", not just the simple name.
        String error        = exception == null ? null : exception.getClass().toString();

        // Aws client library report time in milliseconds as double. Convert to long by rounding
        double elapsedTimeMillisecondsDouble = awsRequestMetrics.getTimingInfo().getTimeTakenMillisIfKnown();
        // For example, 12.5 ms records 13.
        long elapsedTimeMilliseconds = DoubleMath.roundToLong(elapsedTimeMillisecondsDouble, RoundingMode.HALF_UP);

        // Saves the metric value considering whether an error occurred.
        if (exception != null) {
            // Latency is recorded for every request. An exception only switches it to the error
            // variant.
            MetricsSaver.addValueWithError(name, elapsedTimeMilliseconds, error,  errorMessage);
        } else {
            MetricsSaver.addValue(name, elapsedTimeMilliseconds);
        }

        // Consumed capacity is read only when there is a response object to inspect.
        if (response != null && response.getAwsResponse() != null)
        {
            try {
                // Reflection lets this work without knowing the result type. getDeclaredMethod
                // finds only methods declared on the result class itself. Results without the
                // method throw NoSuchMethodException, which is ignored below.
                Method m = response.getAwsResponse().getClass().getDeclaredMethod("getConsumedCapacity");
                Object value = m.invoke(response.getAwsResponse());
                // Batch results give a list, one entry per table: their units are summed.
                Double units = null;
                for (Object entry : value instanceof List ? (List<?>) value : Collections.singletonList(value)) {
                    if (entry != null && ((ConsumedCapacity) entry).getCapacityUnits() != null) {
                        units = (units == null ? 0 : units) + ((ConsumedCapacity) entry).getCapacityUnits();
                    }
                }
                if (units != null) {
                    // longValue truncates, so 0.5 units records 0 and 1.9 records 1.
                    long capacityUnits = units.longValue();

                    name = getResponseMetricKey(response);

                    // Result types outside the read/write mapping emit no capacity metric.
                    if (name == null) return;

                    // Saves the metric value considering whether an error occurred.
                    if (exception != null) {
                        MetricsSaver.addValueWithError(name, capacityUnits, error,  errorMessage);
                    } else {
                        MetricsSaver.addValue(name, capacityUnits);
                    }
                } else {
                    LOG.debug("Capacity consumption statistics was not requested");
                }
            } catch (NoSuchMethodException e) {
                // no consumed capacity statistics info exists, just ignore
                // called e.g. on ListObjectsV2Result
            } catch (IllegalAccessException | InvocationTargetException e) {
                LOG.debug("Error calling getConsumedCapacity()", e);
            }
        }
    }

    /**
     * Unique metric name for a given request
     * @param request aws request
     * @return unique metric name.
     */
    private String getRequestMetricKey(Request<?> request) {
        // Spaces are removed from the service name. For example, "My Service" with a
        // PutItemRequest gives "MyServicePutItemDelay".
        String sname = request.getServiceName();
        sname = sname.replaceAll(" ","");
        // Every occurrence of "Request" in the class name is removed, not only a suffix.
        String opName = request.getOriginalRequest().getClass().getSimpleName().replace("Request", "");
        return sname + opName + DELAY;
    }

    /**
     * Unique metric name for a given response
     * @param response aws response
     * @return unique metric name or null for uninteresting responses
     */
    private String getResponseMetricKey(Response<?> response) {
        String key = null;

        if (response == null || response.getAwsResponse() == null) return null;

        String awsResponseClassName = response.getAwsResponse().getClass().getSimpleName();

        switch (awsResponseClassName){
            // Read units consuming events
            case "BatchGetItemResult":
            case "GetItemResult":
            case "QueryResult":
            case "ScanResult":
                // For example, QueryResult gives "DdbReadUnitQuery".
                key = DDB_READ_UNIT + awsResponseClassName.replace("Result", "");
                break;
            // Write units consuming events
            case "BatchWriteItemResult":
            case "DeleteItemResult":
            case "PutItemResult":
            case "UpdateItemResult":
                // For example, PutItemResult gives "DdbWriteUnitPutItem".
                key = DDB_WRITE_UNIT + awsResponseClassName.replace("Result", "");
                break;
            // The key stays null, and the caller skips the capacity metric.
            default:
                // Ignore result as uninteresting
        }

        return key;
    }


    /**
     * Get property safely from <code>awsRequestMetrics</code>
     *
     * @param klass    The class the property expects to be
     * @param awsRequestMetrics The request metric from AWS SDK
     * @param property The property we are trying to access
     * @param <T>      The property type
     * @return The value
     *
     */
    private static <T> T getProperty(Class<T> klass, AWSRequestMetrics awsRequestMetrics,
                                     AWSRequestMetrics.Field property)
    {
        // Returns the first recorded value, or null when there is none.
        List<Object> values = awsRequestMetrics.getProperty(property);
        if (values == null)
        {
            return null;
        }

        Object p = Iterables.getFirst(values, null);
        if (p == null)
        {
            return null;
        }

        // Throws ClassCastException if the stored value has a different type.
        return klass.cast(p);
    }
}
