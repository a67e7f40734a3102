/*
 * Central feature switches. Some are constants, some come from QNRuntime build and environment
 * settings, and two are flags persisted through a QNSwitchConfigStore. Until initialize installs a
 * store, reading a persisted flag returns false and writing one is silently dropped.
 */
package com.obtaren.qwnote.framework

import android.content.Context
import app.prefs.PreferenceSwitchStore
import com.obtaren.qwnote.base.api.QNRuntime

object QNSwitchConfigs {
    private const val SP_NAME = "qwennote_switch_configs"

    private const val KEY_FORCE_BLE_SCAN_BINDING_ENABLED = "force_ble_scan_binding_enabled"
    private const val KEY_NOTES_WHILE_PAUSED_ENABLED = "notes_while_paused_enabled"

    /**
     * Volatile, so a store installed by one thread is seen by reads on other threads.
     */
    @Volatile
    private var store: QNSwitchConfigStore? = null

    fun initialize(context: Context) {
        // Backs the store with the app-private SharedPreferences file named by SP_NAME.
        val prefs = context.applicationContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        initialize(PreferenceSwitchStore(prefs))
    }

    /**
     * Lets a different QNSwitchConfigStore be installed directly. A later call replaces the
     * earlier store.
     */
    internal fun initialize(store: QNSwitchConfigStore) {
        QNSwitchConfigs.store = store
    }

    fun enableMtlAppUpdate(): Boolean = false

    fun enableUpgradeAIMemos(): Boolean = QNRuntime.buildFlavor != QNRuntime.Flavor.GLOBAL

    fun isAggressiveProductForm(): Boolean = false

    /**
     * Both conditions must hold: in RELEASE mode this is false even when the stored flag is true.
     */
    fun enableForceBleScanBinding(): Boolean =
        QNRuntime.runningMode != QNRuntime.RunningMode.RELEASE && readForceBleScanBinding()

    fun enableDumpAudio(): Boolean = QNRuntime.runningMode == QNRuntime.RunningMode.DEBUG

    // Aliyun ASR is allowed for SDK artifacts and overseas environments.
    fun enableAliyunASR(): Boolean =
        QNRuntime.artifact == QNRuntime.Artifact.QWEN_NOTE_SDK || QNRuntime.environment.isOverseas

    // Notes-while-paused switch, off unless stored.
    fun enableNotesWhilePaused(): Boolean = store?.getBoolean(KEY_NOTES_WHILE_PAUSED_ENABLED, false) ?: false

    /**
     * Reads the raw stored flag without the running-mode check that enableForceBleScanBinding
     * adds.
     */
    @JvmStatic
    fun readForceBleScanBinding(): Boolean = store?.getBoolean(KEY_FORCE_BLE_SCAN_BINDING_ENABLED, false) ?: false

    fun setForceBleScanBindingEnabled(enabled: Boolean) {
        store?.putBoolean(KEY_FORCE_BLE_SCAN_BINDING_ENABLED, enabled)
    }

    fun setNotesWhilePausedEnabled(enabled: Boolean) {
        store?.putBoolean(KEY_NOTES_WHILE_PAUSED_ENABLED, enabled)
    }
}
