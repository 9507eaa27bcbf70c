package com.amazon.ws.emr.hadoop.fs.notification;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.Path;

/**
 * Hands each consistency notification to every registered notifier.
 *
 */
public class NotificationDispatcher {

    private final List<Notifier> notifiers = new ArrayList<Notifier>();

    /**
     * @param notifiers the notifiers to add
     */
    public void addNotifiers(List<Notifier> notifiers) {
        this.notifiers.addAll(notifiers);
    }

    /**
     * Notify an inconsistency found by an API with one path argument.
     */
    public void inconsistency(Notifier.Api api, Path path, List<Path> inconsistentPaths) {
        inconsistency(api, path, null, inconsistentPaths);
    }

    /**
     * Notify an inconsistency found by an API with two path arguments (rename).
     */
    public void inconsistency(Notifier.Api api, Path path, Path secondPath, List<Path> inconsistentPaths) {
        for (Notifier notifier : notifiers) {
            notifier.inconsistency(api, path, secondPath, inconsistentPaths);
        }
    }
}
