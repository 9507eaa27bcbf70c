/*
 * Futures are registered and then waited on as one batch, with this object attached to each as its
 * callback. Successes pile up in results as futures finish. A real failure can set the cancelled
 * flag and cancel every future registered so far, without interrupting them. The caller then
 * blocks in ensureFuturesComplete and reads a copy of the results.
 */
package com.amazon.ws.emr.hadoop.fs;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Collects the futures of one batch of work and waits for them. The results of the futures that
 * succeeded are kept; with cancelOnFailure, the first failure cancels the futures still pending.
 */
public class EmrFSFutureCallback<T> implements FutureCallback<T> {
    private final boolean cancelOnFailure;
    private final List<ListenableFuture<T>> futures = new ArrayList<>();
    private final List<T> results = new ArrayList<>();
    private volatile boolean cancelled = false;

    public EmrFSFutureCallback(boolean cancelOnFailure) {
        this.cancelOnFailure = cancelOnFailure;
    }

    public synchronized void registerFuture(ListenableFuture<T> future) {
        futures.add(future);
        // The direct executor runs onSuccess or onFailure on the thread that completes the future,
        // or right here if it is already done; this thread already holds the lock, and Java locks
        // can be re-entered.
        Futures.addCallback(future, this, MoreExecutors.directExecutor());
    }

    @Override
    public synchronized void onSuccess(T result) {
        results.add(result);
    }

    @Override
    public void onFailure(Throwable t) {
        // A CancellationException, including those caused by the cancel calls below, does not
        // start another round of cancelling.
        if (cancelOnFailure && !(t instanceof CancellationException)) {
            cancelled = true;
            List<ListenableFuture<T>> pending;
            synchronized (this) {
                // The list is copied under the lock and cancelled outside it, so the lock is not
                // held while each cancel runs its callbacks on this thread.
                pending = new ArrayList<>(futures);
            }
            for (ListenableFuture<T> future : pending) {
                future.cancel(false);
            }
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Waits for every registered future; the first failure is rethrown as a RuntimeException once
     * all have ended.
     */
    public void ensureFuturesComplete() throws InterruptedException {
        List<ListenableFuture<T>> registered;
        synchronized (this) {
            // Only futures registered before this snapshot are waited for.
            registered = new ArrayList<>(futures);
        }
        RuntimeException failure = null;
        for (ListenableFuture<T> future : registered) {
            try {
                future.get();
            } catch (ExecutionException | CancellationException e) {
                if (failure == null) {
                    // Only the first failure in registration order is kept, but the loop goes on
                    // so every future has ended before it is thrown; the ExecutionException is
                    // unwrapped to its cause.
                    failure = new RuntimeException(e.getCause() != null ? e.getCause() : e);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    public synchronized List<T> getResults() {
        return new ArrayList<>(results);
    }
}
