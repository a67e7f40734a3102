/*
 * Acknowledgement token tied to a SyncAckMerger: constructing it with a merger attaches it, and
 * detach hands it back to the same merger. Its message is also its toString text.
 */
package com.alibaba.wukong.sync;

import app.sync.base.SyncAckMerger;

public final class SyncAck {
    public final SyncAckMerger handler;
    public String message;
    
    @Deprecated
    public SyncAck() {
        // With no merger nothing is attached and detach does nothing.
        this(null, null);
    }
    
    public SyncAck(SyncAckMerger handler) {
        this(handler, null);
    }
    
    public SyncAck(SyncAckMerger handler, String tag) {
        this.handler = handler;
        this.message = tag;
        if (handler != null) {
            handler.addPendingAck(this);
        }
    }
    
    public final void detach() {
        SyncAckMerger handler = this.handler;
        if (handler != null) {
            handler.onAck(this);
        }
    }
    
    @Override
    public final String toString() {
        // Returns null when no tag was given and message was never set.
        return message;
    }
}
