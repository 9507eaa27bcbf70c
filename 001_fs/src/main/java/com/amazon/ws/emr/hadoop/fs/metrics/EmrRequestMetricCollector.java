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
 * Class for collecting SDK metrics and saving them in {@link MetricsSaver}
 *
 */
public class EmrRequestMetricCollector extends RequestMetricCollector {

    private static final Logger LOG = LoggerFactory.getLogger(EmrRequestMetricCollector.class);

    /* singleton */
    private static EmrRequestMetricCollector emrRequestMetricCollector = null;

    private EmrRequestMetricCollector() {}

    private final String DELAY = "Delay";
    private final String DDB_READ_UNIT = "DdbReadUnit";
    private final String DDB_WRITE_UNIT = "DdbWriteUnit";

    /**
     * The instance is created lazily on first use. Synchronization ensures that concurrent first
     * callers get one instance.
     */
    public static synchronized EmrRequestMetricCollector getInstance() {
        if (emrRequestMetricCollector == null)
            emrRequestMetricCollector = new EmrRequestMetricCollector();

        return emrRequestMetricCollector;
    }

    @Override
    public void collectMetrics(Request<?> request, Response<?> response) {
        AWSRequestMetrics awsRequestMetrics = request.getAWSRequestMetrics();

        // first collect latency numbers
        String name = getRequestMetricKey(request);
        // This is the first recorded value, or null when nothing was recorded.
        Exception exception = getProperty(Exception.class, awsRequestMetrics, AWSRequestMetrics.Field.Exception);
        String requestId = getProperty(String.class, awsRequestMetrics, AWSRequestMetrics.Field.AWSRequestID);
        String exceptionClassName = exception == null ? null : exception.getClass().toString();
        double elapsedTimeMillisecondsDouble = awsRequestMetrics.getTimingInfo().getTimeTakenMillisIfKnown();
        // The time is rounded half up, so 12.5 ms is recorded as 13.
        long elapsedTimeMilliseconds = DoubleMath.roundToLong(elapsedTimeMillisecondsDouble, RoundingMode.HALF_UP);

        // Failed requests still record latency, tagged with the exception class and the request
        // ID.
        if (exception != null) {
            MetricsSaver.addValueWithError(name, elapsedTimeMilliseconds, exceptionClassName, requestId);
        } else{
            MetricsSaver.addValue(name, elapsedTimeMilliseconds);
        }

        // Without a response, only latency is recorded.
        if (response == null || response.getAwsResponse() == null)
            return;

        // collect DDB capacity consumption metrics
        final Method method;
        // Result types share no interface for consumed capacity, so reflection is used.
        // getDeclaredMethod finds only methods declared on the exact result class.
        try {
            method = response.getAwsResponse()
                             .getClass()
                             .getDeclaredMethod("getConsumedCapacity");
        } catch (NoSuchMethodException nsme) {
            // called e.g. on ListObjectsV2Result
            return;
        }

        final ConsumedCapacity consumedCapacity;
        try {
            consumedCapacity = (ConsumedCapacity)method.invoke(response.getAwsResponse(), (Object[])null);
        } catch (IllegalAccessException | InvocationTargetException e) {
            LOG.debug("Error calling getConsumedCapacity()", e);
            return;
        }

        // if capacity consumption statistics was not requested
        if (consumedCapacity == null || consumedCapacity.getCapacityUnits() == null ) {
            LOG.debug("Capacity consumption statistics was not requested");
            return;
        }

        // longValue truncates, so 2.5 units are recorded as 2 and 0.5 as 0.
        long consumedCapacityUnits = consumedCapacity.getCapacityUnits().longValue();
        name = getResponseMetricKey(response);
        // Only the DynamoDB item results listed in getResponseMetricKey produce a key. Other
        // results record no capacity metric.
        if (name != null) {
            if (exception != null) {
                MetricsSaver.addValueWithError(name, consumedCapacityUnits, exceptionClassName, requestId);
            } else {
                MetricsSaver.addValue(name, consumedCapacityUnits);
            }
        }
    }

    private String getRequestMetricKey(Request<?> request) {
        String sname = request.getServiceName();
        // For example, the service name "Amazon S3" with a GetObjectRequest gives
        // "AmazonS3GetObjectDelay". replace removes every occurrence of "Request" in the class
        // name.
        sname = sname.replaceAll(" ","");

        String opName = request.getOriginalRequest()
                               .getClass()
                               .getSimpleName()
                               .replace("Request","");
        return sname + opName + DELAY ;
    }

    private String getResponseMetricKey(Response<?> response) {
        String awsResponseClassName;

        if (response == null || response.getAwsResponse() == null)
            return null;

        String key = null;

        awsResponseClassName = response.getAwsResponse()
                                       .getClass()
                                       .getSimpleName();

        switch (awsResponseClassName) {
            case "BatchGetItemResult":
            case "GetItemResult":
            case "QueryResult":
            case "ScanResult":
                // For example, "QueryResult" becomes "DdbReadUnitQuery".
                key = DDB_READ_UNIT + awsResponseClassName.replace("Result", "");
                break;
            case "BatchWriteItemResult":
            case "DeleteItemResult":
            case "PutItemResult":
            case "UpdateItemResult":
                key = DDB_WRITE_UNIT + awsResponseClassName.replace("Result", "");
                break;
            default:
        }

        return key;
    }

    static private <T> T getProperty(Class<T> klass,
                                     final AWSRequestMetrics awsRequestMetrics,
                                     final AWSRequestMetrics.Field property) {
        final List<Object> values = awsRequestMetrics.getProperty(property);
        if (values == null)
            return null;

        Object first = Iterables.getFirst(values, null);

        if (first == null)
            return null;

        // The cast is unchecked. A value of another type fails with ClassCastException only where
        // the caller uses it.
        return (T) first;
    }
}
