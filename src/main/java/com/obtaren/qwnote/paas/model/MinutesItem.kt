/*
 * Holds the latest PortalTaskModel for one fixed uuid and pushes each accepted replacement to
 * registered observers. The uuid comes from the first model. update swaps the volatile reference
 * and then notifies every observer synchronously on the caller's thread.
 */
package com.obtaren.qwnote.paas.model

import com.obtaren.qwnote.paas.detail.rpc.model.PortalTaskModel
import java.util.concurrent.CopyOnWriteArraySet

class MinutesItem(initialPortalTaskModel: PortalTaskModel) {
    /**
     * A copy-on-write set lets observers be added or removed during a notification without
     * breaking iteration, and adding the same observer twice has no effect.
     */
    private val observers = CopyOnWriteArraySet<Observer>()
    @Volatile
    private var currentPortalTaskModel = initialPortalTaskModel
    val uuid: String = requireUuid(initialPortalTaskModel)

    fun portalTaskModel(): PortalTaskModel = currentPortalTaskModel

    fun addObserver(observer: Observer) {
        observers.add(observer)
    }

    fun removeObserver(observer: Observer) {
        observers.remove(observer)
    }

    fun update(portalTaskModel: PortalTaskModel) {
        // This throws before any state change, so observers never receive a model with a blank or
        // different uuid.
        require(requireUuid(portalTaskModel) == uuid) { "PortalTaskModel uuid does not match MinutesItem uuid" }
        currentPortalTaskModel = portalTaskModel
        observers.forEach { observer ->
            observer.onPortalTaskChanged(portalTaskModel)
        }
    }

    fun interface Observer {
        fun onPortalTaskChanged(portalTaskModel: PortalTaskModel)
    }

    companion object {
        private fun requireUuid(portalTaskModel: PortalTaskModel): String {
            val result = portalTaskModel.uuid.orEmpty()
            require(result.isNotBlank()) { "PortalTaskModel uuid is empty" }
            return result
        }
    }
}
