// Stand-in for the Mozi conference SDK: what joining a conference takes.
package com.alibaba.android.mozisdk.request

import com.alibaba.android.mozisdk.conf.ConfPreset
import com.alibaba.android.mozisdk.conf.ConfType

class JoinConfRequest(val confId: String) {
    var type: ConfType = ConfType.AudioConf
    var bizType: String = ""
    var preset: ConfPreset = ConfPreset()
    var independent: Boolean = false
    var disableAudioRecord: Boolean = false
    var multiClientJoin: Boolean = false
    var token: String = ""
        private set
    var config: String = ""
        private set

    fun setAccessInfo(token: String, config: String) {
        this.token = token
        this.config = config
    }
}
