package com.amazon.ws.emr.hadoop.fs.concurrent;

/**
 * Defines semantics to consume the product of a {@link com.amazon.ws.emr.hadoop.fs.concurrent.Producer}.
 */
public abstract class Consumer<T> {
    /**
     * called before starting the consumption process.
     * Allows implementations of this method abort.
     */
    public abstract void beforeConsumption();

    /**
     * Consumes the {@code product} issued by a {@link Producer} instance.
     * @param product the product issued by a {@link Producer} instance.
     */
    public abstract void consume(T product);

    /**
     * Allows implementations of this method abort.
     */
    public abstract void afterConsumption();
}
