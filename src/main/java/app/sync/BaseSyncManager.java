/*
 * Common base for sync managers: construction requires the native sync library to load and throws
 * SyncException if it does not. Subclasses supply open, run, stream registration and forwarding to
 * the SDK. registerTypeFilter keeps one StreamDataHandlerWrapper per stream id in a concurrent
 * map, merges the filter's type ids into it, and then passes it to addStreamDataHandler.
 */
package app.sync;

import com.alibaba.android.sync.SyncStreamData;
import com.alibaba.wukong.sync.SyncDataHandler;
import com.alibaba.wukong.syncv2.SyncException;

import app.report.TraceHelper;
import sync.SyncUtils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BaseSyncManager
{
    /**
     * Keyed by stream id, holding one wrapper per id that every filter for that stream shares.
     */
    public final ConcurrentHashMap<String, StreamDataHandlerWrapper> handlersByStreamId = new ConcurrentHashMap<>();

    public BaseSyncManager() throws SyncException
    {
        if (!SyncUtils.ensureLibraryLoaded())
        {
            throw new SyncException("sync so load fail.");
        }
    }

    public abstract boolean open();

    public abstract boolean run();

    public abstract void registerStream(SyncDataHandler.TypeFilter typeFilter);

    public final void registerTypeFilter(SyncDataHandler.TypeFilter typeFilter)
    {
        String streamId = typeFilter.getStreamId();
        // Type ids come from the keys of the filter's type map.
        Set<Integer> types = typeFilter.getTypeKeys();
        ConcurrentHashMap<String, StreamDataHandlerWrapper> handlerMap = this.handlersByStreamId;
        StreamDataHandlerWrapper wrapper = handlerMap.get(streamId);

        if (wrapper == null)
        {
            wrapper = new StreamDataHandlerWrapper(streamId, types)
            {
                public void handleData(long version, SyncStreamData body)
                {
                }
            };
            // putIfAbsent settles a race between two first registrations: the loser merges its
            // types into the winner's wrapper and uses that one, so the map keeps a single wrapper
            // per id.
            StreamDataHandlerWrapper oldValue = handlerMap.putIfAbsent(streamId, wrapper);
            if (oldValue != null && oldValue != wrapper)
            {
                TraceHelper.logSyncV2("BaseSyncManager", "add handler concurrency problem");
                oldValue.addDataCollection(types);
                wrapper = oldValue;
            }
        }
        else
        {
            synchronized (wrapper)
            {
                wrapper.addDataCollection(types);
            }
        }

        this.addStreamDataHandler(streamId, wrapper);
    }

    public abstract void addStreamDataHandler(String streamId, StreamDataHandlerWrapper wrapper);

    public abstract boolean addStreamEventListener(AuthSyncListener authSyncListener);

    public abstract byte[] getSyncContext();

    public abstract void close();
}
