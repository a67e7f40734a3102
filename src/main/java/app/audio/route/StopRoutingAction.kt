/*
 * An action that clears a shared Ref flag, detaches both callbacks from the MediaRouter2 and logs
 * a stop event.
 */
package app.audio.route

import android.annotation.SuppressLint
import android.media.MediaRouter2
import com.obtaren.qwnote.base.api.QNTrace
import kotlin.jvm.internal.Ref

/** Stops observing media routes and unregisters both router callbacks. */
@SuppressLint("NewApi")
internal class StopRoutingAction(
    private val flag: Ref.BooleanRef,
    private val router: MediaRouter2,
    private val controllerCallback: MediaRouter2.ControllerCallback,
    private val routeCallback: MediaRouter2.RouteCallback,
) : () -> Unit {
    override fun invoke() {
        // Clearing the shared flag first lets any code reading the same Ref see routing as
        // stopped.
        flag.element = false
        router.unregisterControllerCallback(controllerCallback)
        router.unregisterRouteCallback(routeCallback)
        QNTrace.i("AudioRouterHelper", "mediaRoute", "api=2 event=stop")
    }
}
