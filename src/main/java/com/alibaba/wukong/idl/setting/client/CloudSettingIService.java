package com.alibaba.wukong.idl.setting.client;

import com.alibaba.wukong.idl.setting.models.CloudSettingModel;
import com.selrovel.idl.client.RequestHandler;

import scheduler.AlarmScheduler;

import codec.Idempotent;

/**
 * 云设置同步相关接口
 *
 */
public interface CloudSettingIService extends AlarmScheduler {
    /**
     * 拉取最新的设置
     *
     * @param version  版本号
     */
    @Idempotent
    void getLatestSetting(long version, RequestHandler<Void> handler);

    /**
     * 更新单条设置
     *
     * @param setting  云设置model
     */
    void updateCloudSettings(CloudSettingModel setting, RequestHandler<Long> handler);

    /**
     * 更新单条设置并同步
     *
     * @param setting  云设置model
     */
    void updateAndSync(CloudSettingModel setting, RequestHandler<Long> handler);
}
