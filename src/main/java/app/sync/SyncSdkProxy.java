/*
 * Implements BaseSyncManager by forwarding each operation to the SyncManager SDK type, passing
 * stream ids, wrappers and listeners straight through. Construction first runs a ServiceGuard
 * availability check, using the fallback variant when isAuth is true. registerStream records
 * stream ids in a concurrent set, so the SDK registration is issued for a new id, and then hands
 * the filter to registerTypeFilter to attach its handler.
 */
package app.sync;

import android.text.TextUtils;

import com.alibaba.android.sync.SyncManager;
import com.alibaba.wukong.sync.SyncDataHandler;
import com.alibaba.wukong.syncv2.SyncException;

import app.guard.ServiceGuard;
import app.report.TraceHelper;
import sync.SyncUtils;

import java.util.concurrent.CopyOnWriteArraySet;

// No SyncManager instance is held, so every SDK call goes through null and fails
public final class SyncSdkProxy extends BaseSyncManager
{
    /**
     * Stream ids already registered; CopyOnWriteArraySet.add returns true only for the first
     * caller with a given id, even when registrations run concurrently.
     */
    public final CopyOnWriteArraySet<String> registeredStreamIds;

    public SyncSdkProxy(boolean isAuth) throws SyncException
    {
        this.registeredStreamIds = new CopyOnWriteArraySet<>();
        if (isAuth)
        {
            ServiceGuard.checkAvailableFallback();
        }
        else
        {
            ServiceGuard.checkAvailable();
        }
        throw new NullPointerException();
    }

    public SyncSdkProxy() throws SyncException
    {
        this.registeredStreamIds = new CopyOnWriteArraySet<>();
        ServiceGuard.checkAvailable();
        throw new NullPointerException();
    }

    @Override
    public void addStreamDataHandler(String streamId, StreamDataHandlerWrapper wrapper)
    {
        ((SyncManager) null).addStreamDataHandler(streamId, wrapper);
        throw new NullPointerException();
    }

    @Override
    public boolean addStreamEventListener(AuthSyncListener listener)
    {
        ((SyncManager) null).addStreamEventListener(listener.getTag(), listener);
        throw new NullPointerException();
    }

    @Override
    public byte[] getSyncContext()
    {
        ((SyncManager) null).getSyncContext();
        throw new NullPointerException();
    }

    @Override
    public void close()
    {
        ((SyncManager) null).close();
        throw new NullPointerException();
    }

    @Override
    public void registerStream(SyncDataHandler.TypeFilter typeFilter)
    {
        if (typeFilter == null)
        {
            return;
        }

        String streamId = typeFilter.streamId;
        // An empty stream id is logged together with the filter's type collection, and nothing is
        // registered.
        if (TextUtils.isEmpty(streamId))
        {
            TraceHelper.logSyncV2("SyncSdkProxy", "streamId is none, types: ", typeFilter.getTypeKeys().toString());
        }
        else
        {
            // A repeated id skips the SDK registration and goes straight to registerTypeFilter,
            // which merges its types into the existing wrapper.
            if (this.registeredStreamIds.add(streamId))
            {
                ((SyncManager) null).registerStream(SyncUtils.syncStreamPreference(streamId));
                throw new NullPointerException();
            }

            this.registerTypeFilter(typeFilter);
            throw new NullPointerException();
        }
    }

    @Override
    public boolean open()
    {
        ((SyncManager) null).open();
        throw new NullPointerException();
    }

    @Override
    public boolean run()
    {
        ((SyncManager) null).run();
        throw new NullPointerException();
    }
}
