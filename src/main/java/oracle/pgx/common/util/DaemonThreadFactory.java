/*
 * Thread factory that makes daemon threads named prefix-N, where N counts up from 1 per factory;
 * for example, prefix "pool" gives "pool-1", then "pool-2".
 */
package oracle.pgx.common.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads named by a prefix and a running number.
 */
public class DaemonThreadFactory implements ThreadFactory {

  private final String namePrefix;
  private final AtomicInteger count = new AtomicInteger();

  public DaemonThreadFactory(String namePrefix) {
    this.namePrefix = namePrefix;
  }

  @Override
  public Thread newThread(Runnable runnable) {
    Thread thread = new Thread(runnable, namePrefix + "-" + count.incrementAndGet());
    // Daemon threads do not keep the JVM alive once the other threads end.
    thread.setDaemon(true);
    return thread;
  }
}
