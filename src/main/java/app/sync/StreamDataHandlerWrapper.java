/*
 * Base for per-stream data handlers: it binds a stream id to the data type ids it serves, and lets
 * more type sets be appended under the instance lock as further filters register for the same
 * stream.
 */
package app.sync;

import com.alibaba.android.sync.SyncStreamDataHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public abstract class StreamDataHandlerWrapper implements SyncStreamDataHandler {
    public final String streamId;
    public final ArrayList<Integer> dataCollection;

    public StreamDataHandlerWrapper(String streamId, Collection<Integer> types) {
        this.streamId = streamId;
        this.dataCollection = new ArrayList<>(types);
    }

    public final synchronized void addDataCollection(Set<Integer> types) {
        // Null or empty sets are ignored; the list is appended to as-is, so repeated ids are kept.
        if (types != null && !types.isEmpty()) {
            this.dataCollection.addAll(types);
        }
    }

    @Override
    public final String toString() {
        return "SyncStreamDataHandlerWrapper{mStreamId='" + this.streamId + "', mDataCollection=" + this.dataCollection + "}";
    }
}
