/*
 * Declares an abstract sink for named properties, dates, counts, levels and timings, plus
 * factories for child metrics and wrapped targets; each overload without a sample count passes a
 * sample count of one to its abstract counterpart.
 */
package com.amazon.ws.emr.core.metrics;

import javax.measure.unit.Unit;

import org.apache.commons.lang3.tuple.Pair;

public abstract class Metrics {

    public abstract void close();

    public abstract void addProperty(String name, CharSequence value);

    public abstract void addDate(String name, double date);

    public void addCount(String name, double count, Unit<?> units) {
        addCount(name, count, units, 1);
    }

    public abstract void addCount(String name, double count, Unit<?> units, int sampleCount);

    public void addLevel(String name, double value, Unit<?> units) {
        addLevel(name, value, units, 1);
    }

    public abstract void addLevel(String name, double value, Unit<?> units, int sampleCount);

    public void addTime(String name, double time, Unit<?> units) {
        addTime(name, time, units, 1);
    }

    public abstract void addTime(String name, double time, Unit<?> units, int sampleCount);

    /**
     * Records a timing together with the exception that went with the operation.
     */
    public void addTime(String name, double time, Unit<?> units, Exception exception) {
        addTime(name, time, units, 1, exception);
    }

    public abstract void addTime(String name, double time, Unit<?> units, int sampleCount, Exception exception);

    /**
     * Same as the exception form, but the fault is given as text.
     */
    public void addTime(String name, double time, Unit<?> units, String faultString) {
        addTime(name, time, units, 1, faultString);
    }

    public abstract void addTime(String name, double time, Unit<?> units, int sampleCount, String faultString);

    /**
     * Subclasses decide how target is wrapped; the result is typed by interfaceType.
     */
    public abstract <T> T createRetrier(T target, Class<T> interfaceType);

    /**
     * A generic Pair varargs parameter causes an unchecked generic-array warning, which this
     * annotation suppresses.
     */
    @SuppressWarnings("unchecked")
    public abstract Metrics newMetrics(String operation, Pair<String, String>... properties);
}
