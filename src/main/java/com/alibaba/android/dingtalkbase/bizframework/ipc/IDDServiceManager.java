/*
 * The binder interface of the process-wide service manager (DDServiceManageImpl): named binder
 * services are added to it and looked up from any process.
 */
package com.alibaba.android.dingtalkbase.bizframework.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDDServiceManager extends IInterface {
    String DESCRIPTOR = "com.alibaba.android.dingtalkbase.bizframework.ipc.IDDServiceManager";

    void addService(String serviceName, IBinder service, boolean allowIsolated) throws RemoteException;

    IBinder getService(String serviceName) throws RemoteException;

    String[] listServices() throws RemoteException;
}
