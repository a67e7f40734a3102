/*
 * Watches which system audio route is selected and reports changes, with a special interest in
 * Bluetooth output. On API 34 and above it uses MediaRouter2's system controller and route
 * callbacks. Below that it uses the legacy MediaRouter live-audio callback.
 * observeMediaRouteChanges registers callbacks and returns a stop function, which the caller must
 * invoke to unregister. isBluetoothMediaRouteSelected answers the same Bluetooth question on
 * demand.
 */
package com.obtaren.qwnote.base.utils

import android.content.Context
import android.media.MediaRoute2Info
import android.media.MediaRouter
import android.media.MediaRouter2
import android.media.RouteDiscoveryPreference
import android.os.Build
import com.obtaren.qwnote.base.api.QNTrace

class AudioRouterHelper(context: Context?) {
    /**
     * Only the application context is kept. A null context leaves both routers null, so observing
     * becomes a no-op and the Bluetooth check returns false.
     */
    private val context: Context? = context?.applicationContext
    /**
     * Exactly one of legacyRouter and router2 can be non-null, because they are split on the same
     * SDK check that both public methods use.
     */
    private val legacyRouter: MediaRouter? = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        this.context?.getSystemService(Context.MEDIA_ROUTER_SERVICE) as? MediaRouter
    } else {
        null
    }
    private val router2: MediaRouter2? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && this.context != null) {
        MediaRouter2.getInstance(this.context)
    } else {
        null
    }

    /**
     * Returns an unregister function. If the router or main executor is missing, an empty lambda
     * is returned instead, so callers can always invoke the result. onRouteChanged is not fired at
     * registration, so read isBluetoothMediaRouteSelected for the initial state.
     */
    fun observeMediaRouteChanges(onRouteChanged: () -> Unit): () -> Unit {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val currentRouter = router2 ?: return {}
            val executor = context?.mainExecutor ?: return {}
            // Captured by every callback and cleared by the stop function. This means events
            // already queued on the executor after stop do not reach onRouteChanged.
            var active = true
            fun logRoutes(event: String) {
                // Logs the types of the system controller's selected routes. Bluetooth is reported
                // true if any of them is A2DP, a BLE headset or a hearing aid, which is the same
                // set used by isBluetoothMediaRouteSelected.
                val routeTypes = currentRouter.systemController.selectedRoutes.map { it.type }
                QNTrace.i(
                    "AudioRouterHelper",
                    "mediaRoute",
                    StringBuilder("api=2 event=").append(event).append(" types=")
                        .append(routeTypes)
                        .append(" bluetooth=")
                        .append(routeTypes.any { it == MediaRoute2Info.TYPE_BLUETOOTH_A2DP || it == MediaRoute2Info.TYPE_BLE_HEADSET || it == MediaRoute2Info.TYPE_HEARING_AID }).toString()
                )
            }
            val controllerCallback = object : MediaRouter2.ControllerCallback() {
                override fun onControllerUpdated(controller: MediaRouter2.RoutingController) {
                    // Identity comparison: updates from any controller other than the system one
                    // are ignored.
                    if (controller === currentRouter.systemController && active) {
                        logRoutes("controller")
                        onRouteChanged()
                    }
                }
            }
            val routeCallback = object : MediaRouter2.RouteCallback() {
                override fun onRoutesAdded(routes: List<MediaRoute2Info>) {
                    if (active) {
                        logRoutes("added")
                        onRouteChanged()
                    }
                }

                override fun onRoutesChanged(routes: List<MediaRoute2Info>) {
                    if (active) {
                        logRoutes("changed")
                        onRouteChanged()
                    }
                }

                override fun onRoutesRemoved(routes: List<MediaRoute2Info>) {
                    if (active) {
                        logRoutes("removed")
                        onRouteChanged()
                    }
                }
            }
            // Both callbacks run on the main executor, so onRouteChanged is called on the main
            // thread in this branch.
            currentRouter.registerControllerCallback(executor, controllerCallback)
            currentRouter.registerRouteCallback(
                executor,
                routeCallback,
                RouteDiscoveryPreference.Builder(
                    listOf(MediaRoute2Info.FEATURE_LIVE_AUDIO),
                    false
                ).build()
            )
            logRoutes("observe")
            // The flag is cleared before unregistering, so nothing delivered in between reaches
            // the caller.
            val stopObserving: () -> Unit = {
                active = false
                currentRouter.unregisterControllerCallback(controllerCallback)
                currentRouter.unregisterRouteCallback(routeCallback)
            }
            stopObserving
        } else {
            val currentRouter = legacyRouter ?: return {}
            // Every event logs the currently selected live-audio route's device type, not the
            // route passed in, and then notifies the caller. Adding or removing an unrelated route
            // therefore still triggers onRouteChanged.
            val callback = object : MediaRouter.SimpleCallback() {
                override fun onRouteChanged(router: MediaRouter, info: MediaRouter.RouteInfo) {
                    val deviceType = currentRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO).deviceType
                    QNTrace.i(
                        "AudioRouterHelper",
                        "mediaRoute",
                        StringBuilder("api=legacy event=changed type=")
                            .append(deviceType)
                            .append(" bluetooth=")
                            .append(deviceType == MediaRouter.RouteInfo.DEVICE_TYPE_BLUETOOTH)
                            .toString()
                    )
                    onRouteChanged()
                }

                override fun onRouteAdded(router: MediaRouter, info: MediaRouter.RouteInfo) {
                    val deviceType = currentRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO).deviceType
                    QNTrace.i(
                        "AudioRouterHelper",
                        "mediaRoute",
                        StringBuilder("api=legacy event=added type=")
                            .append(deviceType)
                            .append(" bluetooth=")
                            .append(deviceType == MediaRouter.RouteInfo.DEVICE_TYPE_BLUETOOTH)
                            .toString()
                    )
                    onRouteChanged()
                }

                override fun onRouteRemoved(router: MediaRouter, info: MediaRouter.RouteInfo) {
                    val deviceType = currentRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO).deviceType
                    QNTrace.i(
                        "AudioRouterHelper",
                        "mediaRoute",
                        StringBuilder("api=legacy event=removed type=")
                            .append(deviceType)
                            .append(" bluetooth=")
                            .append(deviceType == MediaRouter.RouteInfo.DEVICE_TYPE_BLUETOOTH)
                            .toString()
                    )
                    onRouteChanged()
                }

                override fun onRouteSelected(router: MediaRouter, type: Int, info: MediaRouter.RouteInfo) {
                    val deviceType = currentRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO).deviceType
                    QNTrace.i(
                        "AudioRouterHelper",
                        "mediaRoute",
                        StringBuilder("api=legacy event=selected type=")
                            .append(deviceType)
                            .append(" bluetooth=")
                            .append(deviceType == MediaRouter.RouteInfo.DEVICE_TYPE_BLUETOOTH)
                            .toString()
                    )
                    onRouteChanged()
                }

                override fun onRouteUnselected(router: MediaRouter, type: Int, info: MediaRouter.RouteInfo) {
                    val deviceType = currentRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO).deviceType
                    QNTrace.i(
                        "AudioRouterHelper",
                        "mediaRoute",
                        StringBuilder("api=legacy event=unselected type=")
                            .append(deviceType)
                            .append(" bluetooth=")
                            .append(deviceType == MediaRouter.RouteInfo.DEVICE_TYPE_BLUETOOTH)
                            .toString()
                    )
                    onRouteChanged()
                }
            }
            // The legacy callback is registered only for live-audio route events. Its callbacks
            // are delivered by the framework, not through an executor chosen here.
            currentRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_AUDIO, callback)
            val deviceType = currentRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO).deviceType
            QNTrace.i(
                "AudioRouterHelper",
                "mediaRoute",
                "api=legacy event=observe type=$deviceType bluetooth=${deviceType == MediaRouter.RouteInfo.DEVICE_TYPE_BLUETOOTH}"
            )
            // Removes the callback, then logs the route selected at stop time. This branch has no
            // active flag.
            val stopObserving: () -> Unit = {
                currentRouter.removeCallback(callback)
                val stopDeviceType = currentRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO).deviceType
                QNTrace.i(
                    "AudioRouterHelper",
                    "mediaRoute",
                    StringBuilder("api=legacy event=stop type=")
                        .append(stopDeviceType)
                        .append(" bluetooth=")
                        .append(stopDeviceType == MediaRouter.RouteInfo.DEVICE_TYPE_BLUETOOTH)
                        .toString()
                )
            }
            stopObserving
        }
    }

    /**
     * On API 34 and above, returns true if any selected system route is A2DP, a BLE headset or a
     * hearing aid. Below that, it checks whether the selected live-audio route's device type is
     * Bluetooth. A null router yields false in either branch.
     */
    fun isBluetoothMediaRouteSelected(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            router2?.systemController?.selectedRoutes?.any { it.type == MediaRoute2Info.TYPE_BLUETOOTH_A2DP || it.type == MediaRoute2Info.TYPE_BLE_HEADSET || it.type == MediaRoute2Info.TYPE_HEARING_AID } == true
        } else {
            legacyRouter?.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO)?.deviceType == MediaRouter.RouteInfo.DEVICE_TYPE_BLUETOOTH
        }
    }
}
