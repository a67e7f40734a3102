/*
 * Fetches the FlashMinutesAppV2I service from the LiteRPC singleton, which may be null. Because
 * the object is also a function type, it can be passed wherever a service supplier lambda is
 * expected.
 */
package com.obtaren.qwnote.paas.record

import com.alibaba.android.mozisdk.mozi.idl.service.FlashMinutesAppV2I
import com.obtaren.qwnote.rpc.LiteRPC

object FlashMinutesServiceProvider : () -> FlashMinutesAppV2I? {
    fun provideService(): FlashMinutesAppV2I? {
        return LiteRPC.getInstance().getService(FlashMinutesAppV2I::class.java)
    }

    override fun invoke(): FlashMinutesAppV2I? {
        return provideService()
    }

}
