/*
 * Transport boundary for the raw minutes search call, reporting either the raw response model or
 * an error through the callback.
 */
package com.obtaren.qwnote.paas.search.data

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.paas.search.idl.SearchA1MinutesReqModel
import com.obtaren.qwnote.paas.search.idl.SearchA1MinutesRspModel

interface MinutesSearchGateway {
    fun searchA1Minutes(
        request: SearchA1MinutesReqModel,
        callback: QNCallback<SearchA1MinutesRspModel>,
    )
}
