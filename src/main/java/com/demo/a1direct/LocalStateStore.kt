/*
 * Persists app state in one private SharedPreferences file: the server URL, the last phone number,
 * the signed-in user's profile, a generated device ID and which device files have been submitted.
 * Every write uses apply(), so the in-memory value changes at once while the disk write happens in
 * the background. saveUser and loadUser share the same keys. loadUser returns a profile only when
 * both token and uid are present.
 */
package com.demo.a1direct

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * 本地状态缓存：
 * - 服务器地址、手机号草稿；
 * - 当前用户身份（token、uid、name、role 等），重启后自动恢复登录态。
 */
class LocalStateStore(context: Context) {
  private companion object {
    const val PREFS = "zhidian_mvp_02"
    const val K_SERVER_URL = "server_url"
    const val K_PHONE = "phone"
    const val K_TOKEN = "token"
    const val K_UID = "uid"
    const val K_NAME = "name"
    const val K_LABEL = "label"
    const val K_ROLE = "role"
    const val K_BU = "bu"
    const val K_STORE = "store_name"
    const val K_IS_ADMIN = "is_admin"
    const val K_APP_DEVICE_ID = "app_device_id"
    const val K_SUBMITTED_FIDS = "submitted_fids"
    const val DEFAULT_SERVER_URL = "https://server.example"
  }

  /**
   * The application context is used so the store does not keep an Activity alive.
   */
  private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /** 匿名设备 ID：首次调用时生成一次，之后长期缓存。 */
  fun getAppDeviceId(): String {
    val cached = prefs.getString(K_APP_DEVICE_ID, null)
    // The ID is generated on the first call and reused on every later call.
    if (cached != null) return cached
    val fresh = UUID.randomUUID().toString()
    prefs.edit().putString(K_APP_DEVICE_ID, fresh).apply()
    return fresh
  }

  /**
   * With no stored value, getString already returns DEFAULT_SERVER_URL; the elvis only covers a
   * stored null.
   */
  fun getServerUrl(): String = prefs.getString(K_SERVER_URL, DEFAULT_SERVER_URL) ?: DEFAULT_SERVER_URL
  fun setServerUrl(value: String) = prefs.edit().putString(K_SERVER_URL, value.trim().trimEnd('/')).apply()
  fun getLastPhone(): String = prefs.getString(K_PHONE, "") ?: ""
  fun setLastPhone(value: String) = prefs.edit().putString(K_PHONE, value.trim()).apply()

  /**
   * This also overwrites K_PHONE, so getLastPhone afterwards returns this user's phone.
   */
  fun saveUser(u: UserProfile) {
    prefs.edit()
      .putString(K_TOKEN, u.token)
      .putString(K_UID, u.uid)
      .putString(K_PHONE, u.phone)
      .putString(K_NAME, u.name)
      .putString(K_LABEL, u.label)
      .putString(K_ROLE, u.role)
      .putString(K_BU, u.bu)
      .putString(K_STORE, u.storeName)
      .putBoolean(K_IS_ADMIN, u.isAdmin)
      .apply()
  }

  fun loadUser(): UserProfile? {
    // A missing token or uid means there is no login, and the method returns null.
    val token = prefs.getString(K_TOKEN, null) ?: return null
    val uid = prefs.getString(K_UID, null) ?: return null
    return UserProfile(
      token = token,
      uid = uid,
      phone = prefs.getString(K_PHONE, "") ?: "",
      name = prefs.getString(K_NAME, uid) ?: uid,
      label = prefs.getString(K_LABEL, "") ?: "",
      role = prefs.getString(K_ROLE, "") ?: "",
      bu = prefs.getString(K_BU, "") ?: "",
      storeName = prefs.getString(K_STORE, "") ?: "",
      isAdmin = prefs.getBoolean(K_IS_ADMIN, false),
    )
  }

  /**
   * K_PHONE, the device ID and the submitted set are kept, so getLastPhone still returns the last
   * phone after logout.
   */
  fun clearUser() {
    prefs.edit()
      .remove(K_TOKEN).remove(K_UID).remove(K_NAME)
      .remove(K_LABEL).remove(K_ROLE).remove(K_BU).remove(K_STORE)
      .remove(K_IS_ADMIN)
      .apply()
  }

  /** 标记某设备上的文件已触发过 submit（按 "deviceId:fid" 记录）。 */
  fun markFidSubmitted(deviceId: String, fid: String) {
    // Device and file are combined, e.g. "A1:42", so the same fid on another device is tracked
    // separately.
    val key = "$deviceId:$fid"
    // The returned set is copied because the instance from getStringSet must not be modified in
    // place.
    val current = prefs.getStringSet(K_SUBMITTED_FIDS, emptySet())?.toMutableSet() ?: mutableSetOf()
    current.add(key)
    prefs.edit().putStringSet(K_SUBMITTED_FIDS, current).apply()
  }

  fun isFidSubmitted(deviceId: String, fid: String): Boolean {
    // If no set is stored, the file counts as not submitted.
    val set = prefs.getStringSet(K_SUBMITTED_FIDS, emptySet()) ?: return false
    return "$deviceId:$fid" in set
  }
}
