/*
 * Keeps the bound devices of one account in a memory cache mirrored as a JSON array through a
 * BoundDevicePersistence. Call initialize first: without a persistence object, reads give an empty
 * list and writes change only the cache. Every change goes through persistDevices, which replaces
 * the cache and rewrites the whole array. devices() parses the stored text once and reuses it
 * until the account changes or a test resets it. Writers lock the object, while reads of the
 * volatile cache skip the lock once it is filled.
 */
package com.obtaren.qwnote.quabezo

import android.content.Context
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONException
import com.alibaba.fastjson.JSONObject
import com.obtaren.qwnote.quabezo.file.QuabezoFilePartition
import quabezo.internal.SharedPrefsBoundDevicePersistence

object BoundDeviceStorage {
    @Volatile
    private var cachedDevices: List<BoundDevice>? = null

    @Volatile
    private var persistence: BoundDevicePersistence? = null
    /**
     * Read and written only inside synchronized methods, so unlike the other fields it needs no
     * volatile.
     */
    private var accountId: String? = null

    @Synchronized
    internal fun clearMemoryForTest() {
        cachedDevices = null
    }

    @Synchronized
    fun initialize(context: Context, accountId: String) {
        // A new account drops the cache so the next devices() call reads that account's store.
        // Calling again with the same account keeps the cache, although a new persistence object
        // is still built.
        if (this.accountId != accountId) {
            cachedDevices = null
        }
        this.accountId = accountId
        persistence = SharedPrefsBoundDevicePersistence(context, accountId)
    }

    @Synchronized
    internal fun resetForTest() {
        cachedDevices = null
        persistence = null
        accountId = null
    }

    @Synchronized
    internal fun installPersistenceForTest(persistence: BoundDevicePersistence) {
        this.persistence = persistence
        cachedDevices = null
    }

    /**
     * The unlocked read returns a filled cache at once, and the second check inside the lock keeps
     * two threads from both parsing. With no persistence, read yields null and an empty list is
     * cached.
     */
    fun devices(): List<BoundDevice> = cachedDevices ?: synchronized(this) {
        cachedDevices ?: parseDevices(persistence?.read()).also { cachedDevices = it }
    }

    /**
     * An empty stored secret is reported as null, the same as an unknown device id.
     */
    fun deviceSecret(deviceId: String): String? =
        devices().firstOrNull { it.devId == deviceId }?.deviceSecret?.takeIf { it.isNotEmpty() }

    @Synchronized
    fun put(device: BoundDevice) {
        // Upsert keyed on the sn and devId pair: a matching entry is dropped and the new one
        // appended, so an updated device moves to the end of the list.
        persistDevices(devices().filterNot { it.sn == device.sn && it.devId == device.devId } + device)
    }

    @Synchronized
    fun remove(sn: String, deviceId: String? = null) {
        // A null or empty deviceId removes every device with that sn; otherwise only the exact
        // pair is removed.
        persistDevices(devices().filterNot { it.sn == sn && (deviceId.isNullOrEmpty() || it.devId == deviceId) })
    }

    @Synchronized
    fun replace(devices: List<BoundDevice>): List<BoundDevice> {
        // The input list replaces storage in its own order, so stored devices missing from it are
        // dropped.
        val current = this.devices().associateBy { it.sn to it.devId }
        // A device not yet stored takes lastActiveAtMillis, clamped at zero, as firstActiveTime:
        // -5 becomes 0 and 1700 stays 1700. The returned list is exactly what was persisted.
        return devices.map { device ->
            val known = current[device.sn to device.devId]
            // A device already stored keeps its first activation time
            device.copy(
                firstActiveTime = known?.firstActiveTime ?: maxOf(device.lastActiveAtMillis, 0L),
            )
        }.also { persistDevices(it) }
    }

    @Synchronized
    fun updateSyncFid(deviceId: String, partition: QuabezoFilePartition, fid: Long) {
        // Unknown device ids are ignored. The fid only moves forward: a stored 40 and an incoming
        // 35 keep 40. Any partition other than RIGHT updates lastSyncFid.
        val current = devices().firstOrNull { it.devId == deviceId } ?: return
        put(
            if (partition == QuabezoFilePartition.RIGHT) {
                current.copy(lastSyncFidRight = maxOf(current.lastSyncFidRight, fid))
            } else {
                current.copy(lastSyncFid = maxOf(current.lastSyncFid, fid))
            },
        )
    }

    @Synchronized
    fun clear() {
        // Caches an empty list rather than null, so devices() does not read the store again. The
        // store is written null, not an empty array.
        cachedDevices = emptyList()
        persistence?.write(null)
    }

    private fun persistDevices(devices: List<BoundDevice>) {
        cachedDevices = devices
        persistence?.write(JSONArray().apply {
            devices.forEach { device ->
                add(JSONObject().apply {
                    put("sn", device.sn)
                    put("devId", device.devId)
                    put("type", device.type.name)
                    put("alias", device.alias)
                    put("boundAt", device.boundAt)
                    put("deviceSecret", device.deviceSecret)
                    put("accountType", device.accountType)
                    put("accountId", device.accountId)
                    put("lastSyncFid", device.lastSyncFid)
                    put("lastSyncFidRight", device.lastSyncFidRight)
                    put("lastActiveAtMillis", device.lastActiveAtMillis)
                    put("firstActiveTime", device.firstActiveTime)
                    put("avatar", device.avatar)
                    put("productionImage", device.productionImage)
                    put("firmwareVersion", device.firmwareVersion)
                    put("hardwareEdition", device.hardwareEdition)
                    // A null onlineStatus or batteryPercent, and a recordingFid of zero or less,
                    // are left out; parsing turns them back into null or 0.
                    device.onlineStatus?.let { put("onlineStatus", it) }
                    device.batteryPercent?.let { put("batteryPercent", it) }
                    if (device.recordingFid > 0L) put("recordingFid", device.recordingFid)
                    put("shownName", device.shownName)
                    put("deviceAvatars", JSONArray().apply {
                        device.deviceAvatars.forEach { avatar ->
                            add(JSONObject().apply {
                                put("avatarType", avatar.type)
                                put("avatar", avatar.url)
                            })
                        }
                    })
                })
            }
        }.toJSONString())
    }

    private fun parseDevices(text: String?): List<BoundDevice> {
        if (text.isNullOrEmpty()) return emptyList()
        return try {
            val array = JSON.parseArray(text)
            List(array.size) { index ->
                val deviceJson = array.getJSONObject(index) ?: return@List null
                val sn = deviceJson.getString("sn").orEmpty()
                val deviceType = deviceJson.getString("type")
                val type = QuabezoDeviceType.values().firstOrNull { it.name == deviceType } ?: return@List null
                val deviceId = deviceJson.getString("devId").orEmpty()
                if (sn.isEmpty() || deviceId.isEmpty()) return@List null
                // A missing accountType becomes -1, and other missing numbers become 0 through
                // getLongValue. Missing strings become empty, except hardwareEdition, which stays
                // null.
                BoundDevice(
                    sn = sn,
                    devId = deviceId,
                    type = type,
                    alias = deviceJson.getString("alias").orEmpty(),
                    boundAt = deviceJson.getLongValue("boundAt"),
                    deviceSecret = deviceJson.getString("deviceSecret").orEmpty(),
                    accountType = if (deviceJson.containsKey("accountType")) deviceJson.getIntValue("accountType") else -1,
                    accountId = deviceJson.getString("accountId").orEmpty(),
                    lastSyncFid = deviceJson.getLongValue("lastSyncFid"),
                    lastSyncFidRight = deviceJson.getLongValue("lastSyncFidRight"),
                    lastActiveAtMillis = deviceJson.getLongValue("lastActiveAtMillis"),
                    firstActiveTime = deviceJson.getLongValue("firstActiveTime"),
                    avatar = deviceJson.getString("avatar").orEmpty(),
                    productionImage = deviceJson.getString("productionImage").orEmpty(),
                    firmwareVersion = deviceJson.getString("firmwareVersion").orEmpty(),
                    hardwareEdition = deviceJson.getString("hardwareEdition"),
                    deviceAvatars = deviceJson.getJSONArray("deviceAvatars")?.mapNotNull { value ->
                        val avatar = value as? JSONObject ?: return@mapNotNull null
                        val typeName = avatar.getString("avatarType").orEmpty()
                        val url = avatar.getString("avatar").orEmpty()
                        // An avatar with no type or no URL is skipped.
                        if (typeName.isEmpty() || url.isEmpty()) null else QuabezoDeviceAvatar(typeName, url)
                    }.orEmpty(),
                    onlineStatus = if (deviceJson.containsKey("onlineStatus")) deviceJson.getIntValue("onlineStatus") else null,
                    batteryPercent = if (deviceJson.containsKey("batteryPercent")) deviceJson.getIntValue("batteryPercent") else null,
                    recordingFid = deviceJson.getLongValue("recordingFid"),
                    shownName = deviceJson.getString("shownName").orEmpty(),
                )
            }.filterNotNull()
        } catch (_: JSONException) {
            // Malformed text yields an empty list, which devices() caches, so a corrupt store
            // reads as no devices until the next write replaces it.
            emptyList()
        }
    }
}
