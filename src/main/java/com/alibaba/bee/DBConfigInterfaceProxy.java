/*
 * Passes both database settings on to the interface set on it, which can be replaced at any time.
 */
package com.alibaba.bee;

/** Answers false for every setting until an interface is set. */
public class DBConfigInterfaceProxy implements DBConfigInterface {
    private volatile DBConfigInterface mInterface;

    public void setDBConfigInterface(DBConfigInterface configInterface) {
        mInterface = configInterface;
    }

    @Override
    public boolean isCheckDbTable() {
        // Copying the volatile field into a local keeps the null check and the call on the same
        // object if another thread swaps it.
        DBConfigInterface config = mInterface;
        return config != null && config.isCheckDbTable();
    }

    @Override
    public boolean isResetTableStatus() {
        DBConfigInterface config = mInterface;
        return config != null && config.isResetTableStatus();
    }
}
