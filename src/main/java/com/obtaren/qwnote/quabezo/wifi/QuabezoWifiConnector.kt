/*
 * Joins a given WiFi network, reports the outcome once, then watches for the link going away.
 * connect arms a 30-second timeout and takes either the NetworkRequest path (API 29+) or the
 * WifiManager configuration path. Both feed one done lambda that runs on the main-looper handler,
 * where the stopped flag lets only the first outcome through. The pending flag marks a live
 * connection and gates the onDisconnected notification, which disconnect clears together with all
 * queued handler work. awaitManualConnection instead polls the current SSID for a connection made
 * outside the app.
 */
package com.obtaren.qwnote.quabezo.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.RequiresApi
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils

/**
 * Handles Quabezo WiFi connection across Android versions.
 *
 * API ≥ 29: WifiNetworkSpecifier via ConnectivityManager
 * API < 29: WifiManager.addNetwork() (deprecated but functional)
 */
class QuabezoWifiConnector(private val context: Context) {

    private companion object {
        private const val TAG = "QuabezoWifiConnector"

        private const val CONNECT_TIMEOUT_MS = 30_000L
        private const val MANUAL_CONNECT_TIMEOUT_MS = 60_000L
        // legacy 路径：连接建立后用 WifiManager.ConnectionInfo 周期探活热点
        private const val LEGACY_CONNECTION_MONITOR_MS = 1000L
    }

    /**
     * Timeouts, polls and result deliveries all go through this handler, so one
     * removeCallbacksAndMessages in disconnect cancels them together.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set only on the API 29+ path, so disconnect can unregister it.
     */
    private var callback: ConnectivityManager.NetworkCallback? = null
    /**
     * Id of the configuration added on the legacy path; -1 means there is nothing to remove.
     */
    private var networkId = -1

    /**
     * True once a result has been delivered or the attempt cancelled; later outcomes and polls are
     * ignored.
     */
    @Volatile
    private var stopped = false

    /**
     * True while a delivered connection is considered live; notifyConnectionLost fires only when
     * it is set and clears it, so each loss is reported once.
     */
    @Volatile
    private var pending = false

    /** 连接成功后被系统断开时触发；主动 disconnect() 不会触发该回调。 */
    private var onDisconnected: (() -> Unit)? = null

    /**
     * 连接到 [ssid]；[onResult] 在主线程回调且只回调一次，30s 内未连上按失败处理。
     */
    @JvmOverloads
    fun connect(
        ssid: String,
        password: String,
        onResult: (success: Boolean, network: Network?) -> Unit,
        onDisconnected: () -> Unit = {},
    ) {
        stopped = false
        pending = false
        this.onDisconnected = onDisconnected
        QuabezoTraceUtils.i(TAG, "[connect] ssid=$ssid sdk=${Build.VERSION.SDK_INT}")

        // Posting serialises the timeout, callback and poll outcomes; whichever runs first sets
        // stopped and reaches onResult, and the rest are dropped.
        val done: (Boolean, Network?) -> Unit = { ok, net ->
            handler.post {
                if (!stopped) {
                    stopped = true
                    pending = ok
                    onResult(ok, net)
                }
            }
        }

        // Not cancelled on success; when it fires it finds stopped set and does nothing.
        handler.postDelayed({ done(false, null) }, CONNECT_TIMEOUT_MS)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectWithSpecifier(ssid, password, done)
        } else {
            connectLegacy(ssid, password, done)
        }
    }

    fun disconnect() {
        QuabezoTraceUtils.i(TAG, "[disconnect]")
        stopped = true
        pending = false
        onDisconnected = null
        // Drops the pending timeout, polls and legacy checks, plus any result not yet delivered.
        handler.removeCallbacksAndMessages(null)

        callback?.let {
            try {
                (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
                    ?.unregisterNetworkCallback(it)
            } catch (e: IllegalArgumentException) {
                QuabezoTraceUtils.i(TAG, "[disconnect] unregister: ${e.message}")
            }
        }
        callback = null

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
                ?.bindProcessToNetwork(null)
        }
        // Only the legacy path sets networkId, so this removes the configuration that path added
        // and asks WiFi to reconnect.
        if (networkId >= 0) {
            getWifiManager()?.removeNetwork(networkId)
            getWifiManager()?.reconnect()
            networkId = -1
        }
    }

    // ---------- API ≥ 29: WifiNetworkSpecifier ----------

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun connectWithSpecifier(ssid: String, password: String, done: (Boolean, Network?) -> Unit) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (cm == null) {
            done(false, null)
            return
        }

        val specifier = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .setWpa2Passphrase(password)
            .build()

        // The requested network does not have to offer internet access.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                QuabezoTraceUtils.i(TAG, "[connect] onAvailable")
                // A late onAvailable after a timeout or disconnect leaves the process unbound
                // instead of delivering a result.
                if (stopped) {
                    cm.bindProcessToNetwork(null)
                    return
                }
                // Binding routes this process's sockets over the requested network even when it is
                // not the system default.
                cm.bindProcessToNetwork(network)
                done(true, network)
            }

            override fun onLost(network: Network) {
                QuabezoTraceUtils.i(TAG, "[connect] onLost")
                // 连接丢失时通知上层
                notifyConnectionLost()
            }

            // Also reached when the requestNetwork timeout below expires without a match.
            override fun onUnavailable() {
                // 只报告连接失败，不通知断开
                QuabezoTraceUtils.i(TAG, "[connect] onUnavailable")
                done(false, null)
            }
        }

        // Stored before the request so disconnect can unregister it while the request is still
        // outstanding; cleared again if the request throws.
        this.callback = callback
        try {
            cm.requestNetwork(request, callback, CONNECT_TIMEOUT_MS.toInt())
        } catch (e: SecurityException) {
            QuabezoTraceUtils.i(TAG, "[connect] requestNetwork permission denied: ${e.message}")
            this.callback = null
            done(false, null)
        } catch (e: IllegalArgumentException) {
            QuabezoTraceUtils.i(TAG, "[connect] requestNetwork rejected: ${e.message}")
            this.callback = null
            done(false, null)
        }
    }

    // ---------- API < 29: WifiManager.addNetwork (legacy) ----------

    @Suppress("DEPRECATION")
    private fun connectLegacy(ssid: String, password: String, done: (Boolean, Network?) -> Unit) {
        val wm = getWifiManager()
        if (wm == null) {
            done(false, null)
            return
        }
        if (!wm.isWifiEnabled) {
            wm.isWifiEnabled = true
        }

        val config = WifiConfiguration().apply {
            // WifiConfiguration expects the SSID and passphrase wrapped in double quotes.
            SSID = "\"$ssid\""
            preSharedKey = "\"$password\""
            allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
        }

        val id = wm.addNetwork(config)
        if (id < 0) {
            QuabezoTraceUtils.i(TAG, "[connect] legacy addNetwork failed")
            done(false, null)
            return
        }

        networkId = id
        // Dropping the current association lets enableNetwork and reconnect move onto the new
        // configuration.
        wm.disconnect()
        wm.enableNetwork(id, true)
        wm.reconnect()
        pollLegacyConnection(ssid, attempt = 0, done = done)
    }

    private fun getWifiManager(): WifiManager? =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager

    /**
     * Checks once a second for up to 31 checks (attempts 0 to 30); the 30-second timeout from
     * connect usually ends the attempt at about the same time, and stopped then halts polling.
     */
    private fun pollLegacyConnection(ssid: String, attempt: Int, done: (Boolean, Network?) -> Unit) {
        if (stopped) return
        val currentSsid = getWifiManager()?.connectionInfo?.ssid?.trim(*charArrayOf())
        if (currentSsid == ssid) {
            QuabezoTraceUtils.i(TAG, "[connect] legacy connected ssid=$ssid")
            done(true, null)
            // The first check runs a second later, after the posted done has already set pending,
            // so monitoring starts active.
            scheduleLegacyCheck(ssid)
            return
        }

        if (attempt >= 30) {
            done(false, null)
            return
        }
        handler.postDelayed({ pollLegacyConnection(ssid, attempt + 1, done) }, 1_000)
    }

    /** 连接成功后每隔一段时间检查当前 SSID，不一致时通知断开。 */
    private fun scheduleLegacyCheck(ssid: String) {
        handler.postDelayed({
            // Monitoring stops once pending is cleared by disconnect or by a reported loss.
            if (!pending) return@postDelayed
            val currentSsid = getWifiManager()?.connectionInfo?.ssid?.trim(*charArrayOf())
            if (currentSsid != ssid) {
                notifyConnectionLost()
            } else {
                scheduleLegacyCheck(ssid)
            }
        }, LEGACY_CONNECTION_MONITOR_MS)
    }

    /**
     * Posted so the pending check and callback run on the main looper, where done also sets
     * pending.
     */
    private fun notifyConnectionLost() {
        handler.post {
            if (pending) {
                pending = false
                onDisconnected?.invoke()
            }
        }
    }

    /** 等待用户手动连接到 [ssid]：每秒检查一次当前 SSID，最多检查 60 次。 */
    fun awaitManualConnection(ssid: String, onResult: (Boolean, Network?) -> Unit) {
        // pending and onDisconnected keep whatever an earlier connect or disconnect left.
        stopped = false
        // The first check runs on the caller's thread and later ones on the main looper, so
        // onResult may be called on either.
        pollSpecifierConnection(ssid, attempt = 0, onResult)
    }

    private fun pollSpecifierConnection(ssid: String, attempt: Int, onResult: (Boolean, Network?) -> Unit) {
        if (stopped) return
        val currentSsid = getWifiManager()?.connectionInfo?.ssid?.trim(*charArrayOf())
        if (currentSsid == ssid) {
            stopped = true
            pending = true
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val network = cm?.activeNetwork
            if (network != null) {
                (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
                    ?.bindProcessToNetwork(network)
            }
            onResult(true, network)
            return
        }
        // Gives up after 61 checks, about a minute; there is no separate timeout here, so
        // disconnect is the only other way to stop it.
        if (attempt >= 60) {
            stopped = true
            onResult(false, null)
            return
        }
        handler.postDelayed({ pollSpecifierConnection(ssid, attempt + 1, onResult) }, 1_000)
    }
}
