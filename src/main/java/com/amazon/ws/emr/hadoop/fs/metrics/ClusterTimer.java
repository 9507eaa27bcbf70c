package com.amazon.ws.emr.hadoop.fs.metrics;

import amazon.emr.metrics.MetricsSaver;

import com.amazon.ws.emr.core.metrics.Timer;

import javax.measure.unit.SI;
import javax.measure.unit.Unit;

/**
 * Timer implementation to be used with {@link ClusterMetrics}.
 */
public class ClusterTimer extends Timer<ClusterMetrics> {

    /**
     * Started when this timer is made, so close() reports this timer's own duration.
     */
    private final MetricsSaver.StopWatch stopWatch = new MetricsSaver.StopWatch();

    private Exception exception;

    public ClusterTimer(ClusterMetrics metrics, String name) {
        super(metrics, name);
        exception = null;
    }

    @Override
    public void close() {
        // Reports the stopwatch's elapsed time in milliseconds; a set exception makes it an error
        // value.
        getMetrics().addTime(getName(), stopWatch.elapsedTime(), SI.MILLI(SI.SECOND), exception);
    }

    public MetricsSaver.StopWatch getStopWatch() {
        return stopWatch;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
