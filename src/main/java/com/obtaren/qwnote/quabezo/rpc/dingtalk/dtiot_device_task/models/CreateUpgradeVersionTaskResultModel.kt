/*
 * Wraps the upgrade task of a result; decode fills it from index 1, and a null or differently
 * typed value there makes the cast throw.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models

import app.codec.Decodable
import app.codec.FieldIndex

class CreateUpgradeVersionTaskResultModel: Decodable {
    @FieldIndex(1)
    @JvmField
    var upgradeVersionTask: UpgradeVersionTaskDTO? = null

    override fun decode(idx: Int, value: Any?) {
        when (idx) {
            1 -> upgradeVersionTask = value as UpgradeVersionTaskDTO
        }
    }
}
