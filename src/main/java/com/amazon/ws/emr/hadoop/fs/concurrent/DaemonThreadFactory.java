/*
 * Creates daemon threads named "prefix:thread:N". When the prefix is null or empty, this factory's
 * identity hash code becomes the prefix. Each created thread is also kept in a list.
 */
package com.amazon.ws.emr.hadoop.fs.concurrent;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadFactory;

public class DaemonThreadFactory implements ThreadFactory {

  private String threadNamePrefix;
  private List<Thread> threads = new ArrayList<Thread>();

  public DaemonThreadFactory() {
    this("");
  }

  public DaemonThreadFactory(String threadNamePrefix) {
    if (Strings.isNullOrEmpty(threadNamePrefix)) {
      this.threadNamePrefix = Integer.toString(System.identityHashCode(this));
    } else {
      this.threadNamePrefix = threadNamePrefix;
    }
  }

  @Override
  public synchronized Thread newThread(Runnable r) {
    Thread t = new Thread(r);
    threads.add(t);
    t.setDaemon(true);
    // N is the list size after the add, so numbering starts at 1. Synchronization keeps the
    // numbers from repeating across concurrent callers.
    t.setName(String.format("%s:thread:%d", threadNamePrefix, threads.size()));
    return t;
  }
}
