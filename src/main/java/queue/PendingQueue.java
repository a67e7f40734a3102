/*
 * Final class with only a public no-argument constructor and no fields.
 */
package queue;

import java.util.ArrayDeque;

public final class PendingQueue {

    public PendingQueue() {
        new ArrayDeque();
    }
}
