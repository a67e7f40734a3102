// Stand-in for the Mozi conference SDK: where the SDK writes its own logs.
package com.alibaba.android.mozisdk.mozi.client.log

import android.content.Context
import java.io.File

class LogSystem private constructor(val logRootDir: File) {
    companion object {
        @Volatile
        private var instance: LogSystem? = null

        @JvmStatic
        fun getInstance(context: Context): LogSystem =
            instance ?: synchronized(this) {
                instance ?: LogSystem(File(context.filesDir, "mozi_log")).also { instance = it }
            }
    }
}
