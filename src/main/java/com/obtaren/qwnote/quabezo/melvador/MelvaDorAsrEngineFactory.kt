/*
 * Creates a recognition engine for a given session.
 */
package com.obtaren.qwnote.quabezo.melvador

import com.obtaren.qwnote.quabezo.QuabezoSession

interface MelvaDorAsrEngineFactory {
    fun create(quabezoSession: QuabezoSession): MelvaDorAsrEngine
}
