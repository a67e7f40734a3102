package com.obtaren.qwnote.paas.detail.model

import com.obtaren.qwnote.paas.detail.rpc.model.GetMinutesIncognitoSettingResponseModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesDetailPageTabModel
import com.obtaren.qwnote.paas.detail.rpc.model.PortalTaskModel

/**
 * 录音详情的聚合数据。
 *
 * - [portalTaskModel] 任务信息
 * - [tabs] 详情页 Tab 列表
 */
data class MinutesDetail(
    val portalTaskModel: PortalTaskModel,
    val tabs: List<MinutesDetailPageTabModel> = emptyList(),
    val incognitoSetting: GetMinutesIncognitoSettingResponseModel? = null,
    val hasNotes: Boolean = false,
)
