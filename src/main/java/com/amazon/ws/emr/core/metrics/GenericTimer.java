/*
 * Measures wall-clock time from construction to close and records it in milliseconds, as one
 * sample, on the owning Metrics under the timer's name.
 */
package com.amazon.ws.emr.core.metrics;

import javax.measure.unit.SI;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericTimer extends Timer {
    private static Logger logger = LoggerFactory.getLogger(GenericTimer.class);

    private final DateTime start;

    public GenericTimer(Metrics metrics, String name) {
        super(metrics, name);
        // Timing starts when the timer is created, not when it is first used.
        start = new DateTime();
    }

    @Override
    public void close() {
        // Recording failures are only logged, so close never throws.
        try {
            getMetrics().addTime(getName(), new Duration(start, new DateTime()).getMillis(), SI.MILLI(SI.SECOND));
        } catch (Exception error) {
            logger.warn("Encountered exception while adding metrics", error);
        }
    }
}
