/*
 * Checked exception for sync failures that either wraps a SyncError, kept for callers, or carries
 * only a message.
 */
package com.alibaba.wukong.syncv2;

import com.alibaba.android.sync.SyncError;

/**
 * This exception indicates self defined error or sdk error.
 */
public class SyncException extends Exception {

    private SyncError mSyncError;

    /**
     * Constructs an exception with specified sync error.
     *
     * @param syncError sync error.
     */
    public SyncException(SyncError syncError) {
        // The message is built from the error's code and reason, so a null syncError throws here.
        super("code: " + syncError.code + ", reason:" + syncError.reason);
        mSyncError = syncError;
    }

    /**
     * Constructor a exception with specified message.
     *
     * @param message exception message.
     */
    public SyncException(String message) {
        // mSyncError stays null on this path, so getSyncError returns null.
        super(message);
    }

    /**
     * Gets the sync error of this exception.
     *
     * @return sync error.
     */
    public SyncError getSyncError() {
        return mSyncError;
    }
}
