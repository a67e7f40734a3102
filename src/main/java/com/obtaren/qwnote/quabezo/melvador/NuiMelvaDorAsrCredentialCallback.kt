/*
 * Delivers the outcome of a NUI ASR credential lookup.
 */
package com.obtaren.qwnote.quabezo.melvador

/**
 * NUI ASR 凭证查询回调。
 */
interface NuiMelvaDorAsrCredentialCallback {
    fun onSuccess(credentials: NuiMelvaDorAsrCredentials)

    fun onFailure(code: String, message: String)
}
