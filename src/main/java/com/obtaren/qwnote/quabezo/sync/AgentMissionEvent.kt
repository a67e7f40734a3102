/*
 * Pairs a mission payload with its push's event time and id.
 */
package com.obtaren.qwnote.quabezo.sync

import com.obtaren.qwnote.quabezo.melvador.idl.AgentMissionEventDTO

data class AgentMissionEvent(val mission: AgentMissionEventDTO, val eventTime: Long?, val eventId: String?)
