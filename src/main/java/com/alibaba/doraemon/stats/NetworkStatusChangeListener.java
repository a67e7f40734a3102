package com.alibaba.doraemon.stats;

import com.alibaba.doraemon.stats.NetworkStatusMonitor.NetworkStatus;

public interface NetworkStatusChangeListener {
    void onNetworkStatusChanged(NetworkStatus status);
}
