/*
 * The service manager as started for every process category but the channel process
 * (DDServiceManager.realStartRemoteServiceManager); it serves the same registry.
 */
package com.alibaba.android.dingtalkbase.bizframework.ipc;

public class DDServiceManageImplMain extends DDServiceManageImpl {
}
