/*
 * Fans hardware recording file info out to every registered listener. Listeners stay in the
 * copy-on-write set until removeListener is called, and adding or removing one during a dispatch
 * leaves the iteration already in progress unchanged. The task-based overload returns silently
 * when the task or its hardware info is null.
 */
package com.obtaren.qwnote.paas.home.sync

import com.obtaren.qwnote.paas.detail.rpc.model.HardwareFileInfoModel
import com.obtaren.qwnote.paas.detail.rpc.model.PortalTaskModel
import java.util.concurrent.CopyOnWriteArraySet

object HardwareFileInfoDispatcher {
    /**
     * 监听器集合。
     */
    private val listeners = CopyOnWriteArraySet<Listener>()

    /**
     * 注册监听。
     */
    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    /**
     * 分发硬件文件信息。
     */
    fun notifyReceived(portalTask: PortalTaskModel?) {
        val hardwareFileInfo = portalTask?.hardwareFileInfoModel ?: return
        // A null task uuid is passed on as an empty string, so listeners must accept an empty
        // taskUuid.
        notifyReceived(portalTask.uuid.orEmpty(), hardwareFileInfo)
    }

    fun notifyReceived(taskUuid: String, hardwareFileInfo: HardwareFileInfoModel) {
        listeners.forEach { listener ->
            listener.onHardwareFileInfoReceived(taskUuid, hardwareFileInfo)
        }
    }

    /**
     * 注销监听。
     */
    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /**
     * 硬件文件信息监听。
     */
    fun interface Listener {
        fun onHardwareFileInfoReceived(taskUuid: String, hardwareFileInfo: HardwareFileInfoModel)
    }
}
