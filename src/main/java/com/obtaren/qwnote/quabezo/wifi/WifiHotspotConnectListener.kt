/*
 * Reacts to the outcome of a hotspot connection attempt. If the transfer was already stopped, it
 * only cleans up. On success it notifies the listener and starts a background download over the
 * given network. On failure it cleans up and reports error code "2".
 */
package com.obtaren.qwnote.quabezo.wifi

import android.net.Network
import com.obtaren.qwnote.quabezo.WifiLinkData

private class WifiHotspotConnectListener(
    private val linkData: WifiLinkData,
    private val transfer: WifiTransfer,
    private val deviceIds: List<Long>,
) : (Boolean, Network?) -> Unit {
    override fun invoke(connected: Boolean, network: Network?) {
        // This check runs first, so a callback that arrives after a stop never starts a download
        // and never reports a timeout.
        if (transfer.stopped) {
            transfer.cleanup(null)
            return
        }
        when {
            connected -> {
                transfer.listener.onConnected()
                transfer.downloadInBackground(deviceIds, linkData, network)
            }
            else -> {
                transfer.cleanup(null)
                transfer.listener.onError(
                    "2",
                    "manual device hotspot connection timed out",
                )
            }
        }
    }
}
