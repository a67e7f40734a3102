/*
 * Base for pluggable implementations. One flag records whether a real implementation is present,
 * and the init and create hooks are empty for subclasses to override.
 */
package impl;

import android.app.Application;

public class ImplBase {
    private boolean mHasImpl;

    public boolean hasImpl() {
        return !isEmpty();
    }

    public void init(Application application) {
    }

    public void onApplicationCreate() {
    }

    public ImplBase() {
        this(true);
    }

    public ImplBase(boolean hasImpl) {
        this.mHasImpl = hasImpl;
    }

    public boolean isEmpty() {
        return !this.mHasImpl;
    }

    public void setHasImpl(boolean hasImpl) {
        this.mHasImpl = hasImpl;
    }
}
