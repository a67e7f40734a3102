/* Stand-in for the sync SDK's stream event listener, known by its tag. */
package com.alibaba.android.sync;

public interface SyncStreamEventListener {
    String getTag();
}
