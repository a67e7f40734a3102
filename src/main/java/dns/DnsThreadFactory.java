/*
 * Names each new thread "DNS-" plus a counter starting at 1, giving DNS-1, DNS-2 and so on. The
 * atomic counter keeps names unique across concurrent calls.
 */
package dns;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class DnsThreadFactory implements ThreadFactory {
  public final AtomicInteger threadCounter = new AtomicInteger(1);

  @Override
  public final Thread newThread(final Runnable runnable) {
    Thread thread = new Thread(runnable);
    thread.setName("DNS-" + threadCounter.getAndIncrement());
    return thread;
  }
}
