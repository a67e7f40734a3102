/*
 * Per-account persistence of gray config snapshots; load returns null when nothing is stored.
 */
package com.obtaren.qwnote.framework.clientconfig

interface GrayConfigStore {
    fun load(accountId: String): GrayConfigSnapshot?
    fun save(accountId: String, snapshot: GrayConfigSnapshot)
}
