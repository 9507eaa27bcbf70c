package com.amazon.ws.emr.hadoop.fs.concurrent;

import java.util.Arrays;

/**
 * Supplies products of type T for a Consumer to consume.
 */
public abstract class Producer<T> {
    abstract protected boolean canProduce();
    abstract protected T produce();

    /**
     * A producer of the given products, in order.
     */
    @SafeVarargs
    public static <T> Producer<T> of(T... products) {
        return new IteratorProducer<T>(Arrays.asList(products).iterator());
    }
}
