package com.obtaren.qwnote.paas.voiceprint.idl

/**
 * 说话人 embedding 聚合。
 *
 * @param recognitionBatchId 识别批次标识。
 * @param voicePrintRecognized 是否识别出声纹。
 * @param speakerList embedding 明细。
 */
class PortalSpeakerEmbeddings(
    val recognitionBatchId: String,
    val voicePrintRecognized: Boolean,
    val speakerList: List<PortalSpeakerEmbedding>
)
