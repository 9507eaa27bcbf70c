package com.amazon.ws.emr.hadoop.fs.concurrent;

import java.util.Iterator;

/**
 * Produces the elements of an iterator, in order, until it is exhausted.
 */
public class IteratorProducer<T> extends Producer<T> {
    private final Iterator<T> iterator;

    public IteratorProducer(Iterator<T> iterator) {
        this.iterator = iterator;
    }

    @Override
    protected synchronized boolean canProduce() {
        return iterator.hasNext();
    }

    @Override
    protected synchronized T produce() {
        return iterator.next();
    }
}
