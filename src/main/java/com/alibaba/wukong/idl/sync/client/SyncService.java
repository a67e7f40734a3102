/*
 * Declares three sync calls that each take a SyncInfoModel and report through a RequestHandler
 * typed by the result. getState returns a SyncInfoModel, getDiff returns a SyncPushPackageModel,
 * and ackDiff returns nothing.
 */
package com.alibaba.wukong.idl.sync.client;

import com.alibaba.wukong.idl.sync.models.SyncInfoModel;
import com.alibaba.wukong.idl.sync.models.SyncPushPackageModel;
import com.selrovel.idl.client.RequestHandler;

import scheduler.AlarmScheduler;

import codec.Idempotent;

public interface SyncService extends AlarmScheduler {

    @Idempotent
    void getState(SyncInfoModel model, RequestHandler<SyncInfoModel> handler);

    void getDiff(SyncInfoModel model, RequestHandler<SyncPushPackageModel> handler);

    void ackDiff(SyncInfoModel model, RequestHandler<Void> handler);
}
