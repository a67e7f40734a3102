/* Stand-in for the RTC SDK's runtime info: no OWT build is linked (the conference SDK is a stand-in), so no version is reported. */
package com.obtaren.qwnote.paas.record.dalvevex

internal object DalveVexRuntimeInfo {
    fun owtSdkVersion(): String = ""
}
