/*
 * Acts on the user's answer to an OTA confirmation prompt for one coordinator task. Under the
 * coordinator's lock it drops answers for a task that is no longer active or has already been
 * answered. A confirm sets forceUpgrade on the task's request and then prepares the device. A
 * decline ends the task as a failure.
 */
package com.obtaren.qwnote.quabezo.ota

import com.obtaren.qwnote.iot.util.QuabezoTraceUtils

internal class OtaConfirmationHandler(
    private val coordinator: QuabezoOtaCoordinator,
    private val task: QuabezoOtaCoordinator.ActiveTask,
    private val device: QuabezoOtaDevice,
) : (Boolean) -> Unit {
    override fun invoke(confirmed: Boolean) {
        synchronized(coordinator.lock) {
            // Ignore stale answers for a task that is no longer active or already answered.
            if (coordinator.activeTask !== task || !task.confirmationPending) {
                return
            }
            // Clearing the flag inside the lock means only the first of two concurrent answers
            // gets past the check.
            task.confirmationPending = false
            if (confirmed) {
                task.request = task.request.copy(forceUpgrade = true)
            }
        }
        // Dismissing the prompt and calling back into the coordinator happen outside the lock.
        task.confirmation.dismiss()
        QuabezoTraceUtils.i(TAG, "[requestConfirmation] confirmed=$confirmed")
        if (confirmed) {
            coordinator.prepareDevice(
                task = task,
                device = device,
            )
        } else {
            // A decline is reported with code 4 and a fixed message.
            coordinator.finishFailure(
                task.id,
                4,
                "user cancelled OTA",
            )
        }
    }

    private companion object {
        const val TAG = "QuabezoOtaCoordinator"
    }
}
