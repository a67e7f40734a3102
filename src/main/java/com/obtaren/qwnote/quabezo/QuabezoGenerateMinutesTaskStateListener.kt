/*
 * Single-method callback, usable as a lambda, that receives a list of task snapshots.
 */
package com.obtaren.qwnote.quabezo

fun interface QuabezoGenerateMinutesTaskStateListener {
    fun onGenerateMinutesTasksChanged(tasks: List<QuabezoGenerateMinutesTaskSnapshot>)
}
