// Stand-in for the Mozi conference SDK: its gray switches.
package com.alibaba.android.mozisdk

class SessionConfig {
    enum class GrayKey(val key: String) {
        COMPAT_ONE_RTC_260829("compat_one_rtc_260829"),
    }
}
