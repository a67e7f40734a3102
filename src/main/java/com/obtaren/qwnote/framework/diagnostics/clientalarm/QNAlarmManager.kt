/*
 * Builds client alarm reports on the calling thread and hands them to one daemon worker thread,
 * which feeds an outbox backed by files and a signed network transport. initialize creates a
 * single process-wide instance and starts it. report validates its input and enqueues through that
 * instance, returning a fresh client report id while delivery happens later. start restores stored
 * alarms and schedules a retry every 30 seconds. It also requests throttled retries when the RPC
 * link becomes ready, the login state changes, or the default network becomes available or
 * validated.
 */
package com.obtaren.qwnote.framework.diagnostics.clientalarm

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import com.obtaren.qwnote.account.AccountService
import com.obtaren.qwnote.base.api.QNRuntime
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.framework.diagnostics.clientlog.idl.ClientAlarmErrorModel
import com.obtaren.qwnote.framework.diagnostics.clientlog.idl.ReportClientAlarmRequestModel
import com.obtaren.qwnote.rpc.LiteRPC
import com.obtaren.qwnote.rpc.LiteRpcConnectionState
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class QNAlarmManager private constructor(
    private val context: Context,
    private val accountService: AccountService,
    signingKeyId: String,
    signingSecret: String,
) {
  /**
   * Captured once: enqueue refuses work and retries are skipped whenever the runtime environment
   * later differs, matching the per-environment store directory.
   */
  private val environment = QNRuntime.environment
  /**
   * A single thread runs all outbox work, so submit, restore and retries never overlap and
   * lastRetryNanos needs no locking; daemon threads don't keep the process alive.
   */
  private val worker: ScheduledExecutorService =
      Executors.newSingleThreadScheduledExecutor { command ->
        Thread(command, "QNClientAlarm").apply { isDaemon = true }
      }
  private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
  private val outbox: ClientAlarmOutbox
  /**
   * Monotonic time of the last accepted manual retry; zero means none yet.
   */
  private var lastRetryNanos: Long = 0L

  init {
    // A separate store per environment keeps alarms queued in one environment from being sent in
    // another.
    val storeDirectory = File(context.filesDir, "client_alarm/${environment.name}")
    outbox =
        ClientAlarmOutbox(
            store = FileClientAlarmStore(storeDirectory),
            transport =
                NetworkClientAlarmTransport(
                    account = accountService,
                    signer = ClientAlarmSigner(signingKeyId, signingSecret),
                ),
            worker = worker,
        )
  }

  fun enqueue(
      code: Int,
      desc: String,
      extra: Map<String, String>,
      phoneNumber: String?,
      channel: ClientAlarmChannel,
      callback: QNCallback<ClientAlarmDelivery>?,
  ): String {
    // Fails fast on the caller's thread with IllegalStateException rather than queueing under a
    // stale environment.
    check(QNRuntime.environment == environment) { "restart after changing environment" }

    // A blank account id counts as signed out and is sent as null.
    val account = accountService.currentAccountId().takeIf { it.isNotBlank() }
    val clientReportId = UUID.randomUUID().toString()
    val request =
        ReportClientAlarmRequestModel().apply {
          uid = account
          // The phone number is kept only when no account is known and it is non-blank; when
          // signed in, it becomes null even if one was passed.
          this.phoneNumber = phoneNumber?.takeIf { account == null && it.isNotBlank() }
          this.clientReportId = clientReportId
          device = "Android/${Build.VERSION.RELEASE} (${Build.BRAND} ${Build.MODEL})"
          version =
              try {
                // Missing package info and a null versionName both yield an empty version.
                context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
              } catch (_: PackageManager.NameNotFoundException) {
                ""
              }
          network = currentNetworkType()
          error =
              ClientAlarmErrorModel().apply {
                this.code = code
                this.desc = desc
                time = System.currentTimeMillis()
                // Copies extra so later changes by the caller can't alter the queued request.
                this.extra = LinkedHashMap(extra)
              }
        }
    val pending = PendingClientAlarm().apply {
      this.request = request
      this.channel = channel
    }
    // Submission runs on the worker, so the id is returned before delivery; any callback is handed
    // to the outbox with the alarm.
    worker.execute { outbox.submit(pending, callback) }
    return clientReportId
  }

  fun requestRetry() {
    // Callable from any thread, because the throttle check itself runs on the worker.
    worker.execute { retryPendingThrottled() }
  }

  private fun retryPendingThrottled() {
    if (QNRuntime.environment != environment) {
      return
    }
    // nanoTime is unaffected by wall-clock changes. Example: requests at 0 s and 3 s run only the
    // first; one at 6 s runs and restarts the window.
    val now = System.nanoTime()
    // Skip retries requested within 5 seconds of the previous one
    if (lastRetryNanos != 0L &&
        now - lastRetryNanos < TimeUnit.SECONDS.toNanos(5L)
    ) {
      return
    }
    lastRetryNanos = now
    // Passes true, unlike the periodic retry, which relies on the outbox's default.
    outbox.retryPending(true)
  }

  @Suppress("DEPRECATION")
  private fun currentNetworkType(): String {
    // Uses the deprecated NetworkInfo API; no active network or a disconnected one reports none.
    val network = connectivityManager.activeNetworkInfo ?: return "none"
    if (!network.isConnected) {
      return "none"
    }
    return when (network.type) {
      ConnectivityManager.TYPE_WIFI -> "wifi"
      // Mobile subtypes are grouped into generations; any subtype not listed yields unknown.
      ConnectivityManager.TYPE_MOBILE ->
          when (network.subtype) {
            13 -> "4g" // NETWORK_TYPE_LTE
            20 -> "5g"
            1, 2, 4, 7, 11, 16 -> "2g"
            3, 5, 6, 8, 9, 10, 12, 14, 15, 17 -> "3g"
            19 -> "4g"
            else -> "unknown"
          }
      ConnectivityManager.TYPE_ETHERNET -> "ethernet"
      else -> "unknown"
    }
  }

  fun start() {
    // Queued first, so on the single worker the restore finishes before any submit or retry queued
    // afterwards.
    worker.execute { outbox.restore() }
    // First fires 30 s after start, then 30 s after each run ends; it bypasses the 5 s throttle.
    worker.scheduleWithFixedDelay(
        { if (QNRuntime.environment == environment) outbox.retryPending() },
        30L,
        30L,
        TimeUnit.SECONDS,
    )
    // These listeners are never removed and live as long as the instance.
    LiteRPC.getInstance().addConnectionStateListener { state ->
      if (state == LiteRpcConnectionState.READY) {
        requestRetry()
      }
    }
    accountService.addLoginStateListener { requestRetry() }
    // Available and validated callbacks can arrive in bursts; requestRetry's throttle collapses
    // them into one outbox retry.
    connectivityManager.registerDefaultNetworkCallback(
        object : ConnectivityManager.NetworkCallback() {
          override fun onAvailable(network: Network) {
            requestRetry()
          }

          override fun onCapabilitiesChanged(
              network: Network,
              capabilities: NetworkCapabilities,
          ) {
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
              requestRetry()
            }
          }
        })
  }

  companion object {
    @Volatile
    private var instance: QNAlarmManager? = null
    private val lock = Any()

    @JvmStatic
    fun initialize(
        context: Context,
        accountService: AccountService,
        signingKeyId: String,
        signingSecret: String,
    ) {
      synchronized(lock) {
        // Later calls are ignored, even with different keys or account service.
        if (instance != null) {
          return
        }
        val created =
            QNAlarmManager(
                context.applicationContext,
                accountService,
                signingKeyId,
                signingSecret,
            )
        // start runs before instance is published, so report cannot enqueue ahead of the restore
        // task.
        created.start()
        instance = created
      }
    }

    @JvmStatic
    fun report(
        code: Int,
        desc: String,
        extra: Map<String, String> = emptyMap(),
        phoneNumber: String? = null,
        channel: ClientAlarmChannel = ClientAlarmChannel.AUTO,
        callback: QNCallback<ClientAlarmDelivery>? = null,
    ): String {
      // These checks run before the instance check, so bad input throws IllegalArgumentException
      // even before initialize.
      require(code > 0) { "alarm code must be positive" }
      require(desc.isNotBlank()) { "alarm desc must not be blank" }
      // Throws IllegalStateException when called before initialize.
      return checkNotNull(instance) { "QNAlarmManager is not initialized" }
          .enqueue(code, desc, extra, phoneNumber, channel, callback)
    }

    /**
     * Delegates with the enum's code and desc, so it passes through the same checks.
     */
    @JvmStatic
    fun report(
        event: QNAlarmCode,
        extra: Map<String, String> = emptyMap(),
        phoneNumber: String? = null,
        channel: ClientAlarmChannel = ClientAlarmChannel.AUTO,
        callback: QNCallback<ClientAlarmDelivery>? = null,
    ): String = report(event.code, event.desc, extra, phoneNumber, channel, callback)
  }
}
