/*
 * The conference part of a realtime translate task response: its id, start time, status sequence,
 * protocol version, token, config and media access info, each null until set.
 */
package com.obtaren.qwnote.quabezo.realtime

class MoziConfCreateResultDTO {
    var conferenceId: String? = null
    var startTime: Long? = null
    var statusSeqNum: Long? = null
    var confProtocolVersion: String? = null
    var token: String? = null
    var config: String? = null
    var dalveVexAccessInfo: DalveVexAccessInfoDTO? = null
}

class DalveVexAccessInfoDTO {
    var appId: String? = null
    var userId: String? = null
    var gslbServers: List<String>? = null
}
