/*
 * A runnable unit tagged with a group name so that queued tasks can be removed together.
 */
package event;

public interface GroupTask {
    String groupName();

    void run();
}
