/*
 * Process-wide holder of callbacks and a PendingQueue, created lazily by double-checked locking on
 * the volatile instance field.
 */
package event;

public final class EventHub {

  public static volatile EventHub instance;
  public final Callbacks listeners = new Callbacks();
  public final PendingQueue queue = new PendingQueue();

  public static EventHub getInstance() {
    if (instance == null) {
      synchronized (EventHub.class) {
        if (instance == null) {
          instance = new EventHub();
        }
      }
    }

    return instance;
  }

}
