/*
 * Producer and consumer threads share three things: a bounded queue, a latch counting producers
 * still running, and one slot for the first RuntimeException. Every loop checks the failure slot,
 * so one failure makes all threads wind down. The caller's thread starts them all and joins each.
 */
package com.amazon.ws.emr.hadoop.fs.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs each producer and each consumer on a thread of its own. Products go through one bounded
 * queue to whichever consumer is free; execute returns once every producer is exhausted and every
 * product has been consumed. The first failure of any thread is rethrown.
 */
public class ProducerConsumerExecutor {
    /**
     * A producer blocks in put once 1000 products are waiting, which bounds memory when consumers
     * are slower.
     */
    private static final int QUEUE_CAPACITY = 1000;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void execute(List<? extends Producer<?>> producers, List<? extends Consumer<?>> consumers) {
        final BlockingQueue<Object> queue = new LinkedBlockingQueue<>(QUEUE_CAPACITY);
        // Counts down in a finally block, so it reaches zero once each producer has stopped for
        // any reason: exhausted, failed or interrupted.
        final CountDownLatch producing = new CountDownLatch(producers.size());
        final AtomicReference<RuntimeException> failure = new AtomicReference<>();
        DaemonThreadFactory threadFactory = new DaemonThreadFactory("producer-consumer");
        List<Thread> threads = new ArrayList<>();

        for (final Producer<?> producer : producers) {
            threads.add(threadFactory.newThread(() -> {
                try {
                    while (failure.get() == null && producer.canProduce()) {
                        queue.put(producer.produce());
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (RuntimeException e) {
                    failure.compareAndSet(null, e);
                } finally {
                    producing.countDown();
                }
            }));
        }
        for (final Consumer consumer : consumers) {
            threads.add(threadFactory.newThread(() -> {
                try {
                    consumer.beforeConsumption();
                    while (failure.get() == null) {
                        // The 100 ms timeout lets the consumer recheck the failure slot and the
                        // latch instead of blocking forever on an empty queue.
                        Object product = queue.poll(100, TimeUnit.MILLISECONDS);
                        if (product != null) {
                            consumer.consume(product);
                        } else if (producing.getCount() == 0 && queue.isEmpty()) {
                            break;
                        }
                    }
                    // afterConsumption runs only on a normal exit, not after a failure or an
                    // interrupt.
                    consumer.afterConsumption();
                } catch (InterruptedException e) {
                    // An interrupted consumer just stops and records no failure.
                    Thread.currentThread().interrupt();
                } catch (RuntimeException e) {
                    failure.compareAndSet(null, e);
                    // a failed consumer no longer takes products: make room for stuck producers
                    queue.clear();
                }
            }));
        }

        for (Thread thread : threads) {
            thread.start();
        }
        try {
            for (Thread thread : threads) {
                thread.join();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for producers and consumers", e);
        }
        // Only the first recorded failure is rethrown, and only after every thread has been
        // joined.
        if (failure.get() != null) {
            throw failure.get();
        }
    }
}
