/*
 * Reads and writes a region code keyed by account id; both methods accept a null id.
 */
package com.obtaren.qwnote.account

interface AccountUserInfoStore {

    fun readRegionCode(accountId: String?): String?

    fun writeRegionCode(accountId: String?, regionCode: String?)
}
