/*
 * Declares asynchronous calls for fetching label, self voice-print and per-task speaker
 * embeddings. It also declares calls for confirming labels, self voice prints, speakers and
 * recognition, each reporting its result through a QNCallback.
 */
package com.obtaren.qwnote.paas.voiceprint

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.paas.voiceprint.idl.PortalSpeakerEmbeddings
import com.obtaren.qwnote.paas.voiceprint.idl.SelfVoicePrintEmbedding
import com.obtaren.qwnote.paas.voiceprint.idl.VoicePrintLabelEmbedding

interface VoicePrintEmbeddingGateway {
    fun queryLabels(callback: QNCallback<List<VoicePrintLabelEmbedding>>)

    fun querySelfVoicePrint(voicePrintId: String, callback: QNCallback<List<SelfVoicePrintEmbedding>>)

    fun querySpeakers(taskUuid: String, callback: QNCallback<PortalSpeakerEmbeddings>)

    fun confirmLabel(labelKey: String, requestId: String, callback: QNCallback<Boolean>)

    fun confirmSelfVoicePrint(voicePrintId: String, callback: QNCallback<Boolean>)

    fun confirmSpeakers(taskUuid: String, batchId: String, speakers: List<String>, callback: QNCallback<Boolean>)

    fun confirmRecognition(taskUuid: String, batchId: String, callback: QNCallback<Boolean>)
}
