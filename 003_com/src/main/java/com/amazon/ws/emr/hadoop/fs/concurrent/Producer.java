package com.amazon.ws.emr.hadoop.fs.concurrent;

/**
 * Supplies products of type T for a Consumer to consume.
 */
public abstract class Producer<T> {
    abstract protected boolean canProduce();
    abstract protected T produce();
}
