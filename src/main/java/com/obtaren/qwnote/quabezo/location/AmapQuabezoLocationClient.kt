/*
 * Runs one location request through the AMap SDK and reports exactly one outcome to a
 * QuabezoLocationCallback. startOnceLocation and cancel both do their work on the main looper, and
 * each begins by clearing any earlier request. If the first fix already carries a POI name or an
 * address, it is returned as is. Otherwise the fix is kept in lastLocation, a timeout is armed and
 * reverse geocoding is requested; the address from that lookup is then paired with the kept
 * coordinates. The four mutable fields are guarded by lock, and takeCallback clears them together,
 * so whichever of success, failure, timeout or cancel comes first wins and later events for that
 * client are dropped.
 */
package com.obtaren.qwnote.quabezo.location

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils

/**
 * 基于高德定位 SDK 的单次定位客户端。
 */
internal class AmapQuabezoLocationClient(
    context: Context,
) : QuabezoLocationClient {
    /**
     * Holding the application context keeps the SDK client from retaining a shorter-lived context
     * such as an activity.
     */
    private val appContext = context.applicationContext
    /**
     * Start, cancel and the reverse-geocode timeout all run through this main-looper handler, so
     * they execute in the order they were posted.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Guards the four fields below; every read and write of them happens inside
     * synchronized(lock).
     */
    private val lock = Any()

    /**
     * Listeners compare their own client to this by identity; once it is cleared or replaced,
     * results from the old client are ignored.
     */
    private var locationClient: AMapLocationClient? = null
    private var callback: QuabezoLocationCallback? = null
    /**
     * Fix held while reverse geocoding is pending; being non-null also records that the lookup was
     * already requested for this client.
     */
    private var lastLocation: AMapLocation? = null
    /**
     * Pending reverse-geocode timeout, removed from the handler when the request ends any other
     * way.
     */
    private var timeoutTask: Runnable? = null

    override fun startOnceLocation(callback: QuabezoLocationCallback) {
        mainHandler.post {
            // Releases any previous client and drops its callback without notifying it, so at most
            // one request is ever in flight.
            reset()
            AMapLocationClient.updatePrivacyShow(appContext, true, true)
            AMapLocationClient.updatePrivacyAgree(appContext, true)
            // If construction throws, nothing has been stored yet, so the callback fails directly
            // and there is nothing to release.
            val client = try {
                AMapLocationClient(appContext)
            } catch (error: Exception) {
                callback.onFailure(
                    ERROR_CLIENT_INITIALIZATION,
                    error.message.orEmpty(),
                )
                return@post
            }
            // State is stored before the listeners are attached and startLocation runs, so the
            // first result already finds this client current.
            synchronized(lock) {
                this.locationClient = client
                this.callback = callback
            }
            // Both lambdas capture this particular client, which lets the handlers reject results
            // from a client that has since been replaced.
            client.setReGeoLocationCallback { location ->
                handleReGeoLocation(client, location)
            }
            client.setLocationListener { location ->
                handleLocation(client, location)
            }
            val option = AMapLocationClientOption().apply {
                // 高精度模式下只定位一次，并请求地址信息。
                setLocationMode(
                    AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
                )
                setOnceLocationLatest(true)
                setOnceLocation(true)
                setNeedAddress(true)
                setLocationCacheEnable(true)
                // The SDK uses this value as its network timeout; the reverse-geocode timeout is
                // enforced separately through mainHandler.
                setHttpTimeOut(LOCATION_TIMEOUT_MS)
            }
            client.setLocationOption(option)
            client.startLocation()
        }
    }

    override fun cancel() {
        // Cancelling never calls the callback; the pending request simply ends silently.
        mainHandler.post { reset() }
    }

    /**
     * 处理逆地理编码结果，成功时以首次定位的坐标返回地址。
     */
    private fun handleReGeoLocation(
        client: AMapLocationClient,
        location: AMapLocation?,
    ) {
        // The return inside the lock exits the whole method; a null lastLocation means no lookup
        // was requested, so the result is dropped.
        val pendingLocation = synchronized(lock) {
            if (locationClient !== client) {
                return
            }
            lastLocation
        } ?: return

        if (location == null) {
            notifyFailure(
                client,
                ERROR_RE_GEO_EMPTY_RESULT,
                "AMap reverse geocode result is empty",
            )
            return
        }

        if (location.errorCode != AMapLocation.LOCATION_SUCCESS) {
            notifyFailure(
                client,
                location.errorCode.toString(),
                buildErrorDetail(location),
            )
            return
        }

        logLocation("regeo", location)
        // Title and address come from the lookup, while the coordinates come from the first fix,
        // e.g. a fix at 116.4, 39.9 keeps those numbers whatever the lookup reports.
        val quabezoLocation = QuabezoLocation(
            title = location.poiName.orEmpty(),
            description = location.address.orEmpty(),
            longitude = pendingLocation.longitude.toString(),
            latitude = pendingLocation.latitude.toString(),
        )
        // A lookup that returns neither a POI name nor an address fails here with the
        // empty-address code.
        if (!quabezoLocation.isValid) {
            notifyFailure(
                client,
                ERROR_RE_GEO_EMPTY_ADDRESS,
                "AMap reverse geocode address is empty",
            )
            return
        }
        // takeCallback has already cleared all state, so the callback runs at most once, and only
        // after the client is released.
        takeCallback(client)?.also { cb ->
            releaseClient(client)
            cb.onSuccess(quabezoLocation)
        }
    }

    /**
     * 处理定位结果；缺少名称或地址时再发起一次逆地理编码。
     */
    private fun handleLocation(
        client: AMapLocationClient,
        location: AMapLocation?,
    ) {
        if (!isCurrentClient(client)) {
            return
        }
        if (location == null) {
            notifyFailure(client, ERROR_EMPTY_RESULT, "AMap location result is empty")
            return
        }
        if (location.errorCode != AMapLocation.LOCATION_SUCCESS) {
            notifyFailure(
                client,
                location.errorCode.toString(),
                buildErrorDetail(location),
            )
            return
        }
        logLocation("location", location)
        val quabezoLocation = location.toQuabezoLocation()
        // 地址或 POI 已经随定位结果一起返回时，直接完成业务取值。
        if (quabezoLocation.isValid) {
            takeCallback(client)?.also { cb ->
                releaseClient(client)
                cb.onSuccess(quabezoLocation)
            }
            return
        }
        // Reverse geocoding needs coordinates, so NaN or infinite values fail here before any
        // lookup is made.
        if (!location.hasValidCoordinates()) {
            notifyFailure(
                client,
                ERROR_INVALID_COORDINATES,
                "AMap location coordinates are invalid",
            )
            return
        }

        val shouldRequestRegeo = synchronized(lock) {
            // A second fix for the same client does not start a second lookup, because
            // lastLocation is already set.
            if (locationClient !== client || callback == null || lastLocation != null) {
                return
            }
            lastLocation = location
            true
        }
        if (!shouldRequestRegeo) {
            return
        }
        QuabezoTraceUtils.i(TAG, "[location] request regeo")

        val timeoutRunnable = Runnable {
            onRegeoTimeout(client)
        }
        // The check is repeated because a cancel may have landed in between; the runnable is still
        // posted, but notifyFailure ignores a client that is no longer current.
        synchronized(lock) {
            if (locationClient === client && callback != null) {
                timeoutTask = timeoutRunnable
            }
        }
        mainHandler.postDelayed(timeoutRunnable, RE_GEO_TIMEOUT_MS)

        // The answer arrives in handleReGeoLocation through the callback that was registered in
        // startOnceLocation.
        client.getReGeoLocation(location)
    }

    /**
     * 逆地理编码超时时按失败结束本次定位。
     */
    private fun onRegeoTimeout(client: AMapLocationClient) {
        // If the lookup answers after this fires, takeCallback has cleared the state and that late
        // answer is ignored.
        notifyFailure(
            client,
            ERROR_RE_GEO_TIMEOUT,
            "AMap reverse geocode timed out",
        )
    }

    private fun reset() {
        // State is swapped out under the lock, while the handler and SDK calls run outside it.
        val (clientToRelease, taskToCancel) = synchronized(lock) {
            val client = locationClient
            val task = timeoutTask
            callback = null
            lastLocation = null
            timeoutTask = null
            locationClient = null
            client to task
        }
        taskToCancel?.let(mainHandler::removeCallbacks)
        clientToRelease?.let(::releaseClient)
    }

    private fun notifyFailure(
        client: AMapLocationClient,
        code: String,
        message: String,
    ) {
        // Returns null for a stale or already finished client, so its failure is silently dropped.
        val cb = takeCallback(client) ?: return
        releaseClient(client)
        cb.onFailure(code, message)
    }

    private fun isCurrentClient(client: AMapLocationClient): Boolean =
        synchronized(lock) {
            locationClient === client && callback != null
        }

    /**
     * Only one path can obtain a given callback, because the identity check and the clearing
     * happen atomically under the lock.
     */
    private fun takeCallback(client: AMapLocationClient): QuabezoLocationCallback? {
        val (storedCallback, timeoutToCancel) = synchronized(lock) {
            if (locationClient !== client) {
                return null
            }
            val oldCallback = callback
            val oldTimeout = timeoutTask
            locationClient = null
            lastLocation = null
            timeoutTask = null
            callback = null
            oldCallback to oldTimeout
        }
        // Removing the timeout keeps it from reporting a failure after the request has already
        // finished.
        timeoutToCancel?.let(mainHandler::removeCallbacks)
        return storedCallback
    }

    /** 定义该类所依赖的领域常量。 */
    private companion object {
        const val TAG = "AmapQuabezoLocationClient"
        const val LOCATION_TIMEOUT_MS = 20_000L
        const val RE_GEO_TIMEOUT_MS = 20_000L
        /**
         * These strings are passed as the code in onFailure; SDK failures instead use their
         * numeric errorCode converted to a string.
         */
        const val ERROR_CLIENT_INITIALIZATION =
            "amap_location_client_initialization_failed"
        const val ERROR_EMPTY_RESULT = "amap_location_empty_result"
        const val ERROR_RE_GEO_TIMEOUT = "amap_regeo_timeout"
        const val ERROR_INVALID_COORDINATES = "amap_location_invalid_coordinates"
        const val ERROR_RE_GEO_EMPTY_ADDRESS = "amap_regeo_empty_address"
        const val ERROR_RE_GEO_EMPTY_RESULT = "amap_regeo_empty_result"

        /**
         * Example: with errorInfo "A" and locationDetail "B" the result is "A#B"; if both are "A"
         * it is "A"; if both are blank it is "".
         */
        private fun buildErrorDetail(location: AMapLocation): String =
            listOfNotNull(location.errorInfo, location.locationDetail)
                .filter { value -> value.isNotBlank() }
                .distinct()
                .joinToString(separator = "#")

        private fun AMapLocation.hasValidCoordinates(): Boolean =
            !longitude.isInfinite() &&
                !longitude.isNaN() &&
                !latitude.isInfinite() &&
                !latitude.isNaN()

        private fun AMapLocation.toQuabezoLocation(): QuabezoLocation =
            QuabezoLocation(
                title = poiName.orEmpty(),
                description = address.orEmpty(),
                longitude = longitude.toString(),
                latitude = latitude.toString(),
            )

        /**
         * Every path that releases the client also drops its reference to it, and each start
         * creates a fresh client.
         */
        private fun releaseClient(client: AMapLocationClient) {
            client.stopLocation()
            client.onDestroy()
        }

        /** 记录定位阶段的结果概要，只输出各字段是否存在。 */
        private fun logLocation(
            state: String,
            location: AMapLocation,
        ) {
            // Only presence flags, the location type and the accuracy are logged; the names and
            // addresses themselves are never written.
            val title = location.poiName
            val description = location.address
            val district = location.district
            val message =
                "[location] $state success type=${location.locationType} " +
                    "poi=${!title.isNullOrBlank()} " +
                    "address=${!description.isNullOrBlank()} " +
                    "district=${!district.isNullOrBlank()} " +
                    "accuracy=${location.accuracy}"
            QuabezoTraceUtils.i(TAG, message)
        }
    }
}
