/*
 * Tasks that ThreadImplWrapper defers past launch (Priority2.LAUNCH_FRIENDLY); cancel takes a
 * waiting task out again, alone or with its whole group.
 */
package event;

import android.text.TextUtils;

import java.util.concurrent.CopyOnWriteArrayList;

public final class Callbacks {
    private final CopyOnWriteArrayList<GroupTask> mTasks = new CopyOnWriteArrayList<GroupTask>();

    public void add(GroupTask task) {
        mTasks.add(task);
    }

    public void remove(GroupTask task) {
        mTasks.remove(task);
    }

    public void removeGroup(String groupName) {
        for (GroupTask task : mTasks) {
            if (TextUtils.equals(task.groupName(), groupName)) {
                mTasks.remove(task);
            }
        }
    }
}
