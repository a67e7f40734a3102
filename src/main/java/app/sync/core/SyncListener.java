/*
 * Defines a typed receiver that names the sync type filter it handles and is handed each delivered
 * batch together with its acknowledgement.
 */
package app.sync.core;

import com.alibaba.wukong.sync.SyncAck;
import com.alibaba.wukong.sync.SyncDataHandler;

import java.util.List;

/**
 * listener of one specific syntype
 */
public interface SyncListener<T> {

    /**
     * get exact typeFilter for this syncListener
     * @return typeFilter
     */
    SyncDataHandler.TypeFilter getTypeFilter();
    /**
     * callback when data received
     */
    void onReceived(List<T> newSyncDataList, SyncAck ack);

    boolean isPackaged();
}
