/*
 * Supplies the poll scheduler implementation that spaces out voice print status queries.
 */
@file:JvmName("VoicePrintRegistrationServiceKt")

package com.obtaren.qwnote.paas.voiceprint

import voiceprint.VoicePrintPoller

internal fun createVoicePrintPollScheduler(): VoicePrintPollScheduler = VoicePrintPoller()
