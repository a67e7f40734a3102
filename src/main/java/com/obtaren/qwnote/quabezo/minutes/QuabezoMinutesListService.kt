/*
 * Factory that builds QuabezoMinutesListServiceImpl from a cloud list service, passing the quabezo's
 * queryFileListRemote as a function reference.
 */
package com.obtaren.qwnote.quabezo.minutes

import com.obtaren.qwnote.quabezo.Quabezo
import com.obtaren.qwnote.paas.home.MinutesListService

interface QuabezoMinutesListService : MinutesListService {

    companion object {
        fun create(
            quabezo: Quabezo,
            cloudService: MinutesListService
        ): QuabezoMinutesListService = QuabezoMinutesListServiceImpl(
            cloudService = cloudService,
            queryFileListRemote = quabezo::queryFileListRemote,
        )
    }
}
