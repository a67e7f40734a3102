/*
 * Adapts engine route callbacks to a caller's listener, paired with the owning RouteScheduler.
 * Failures are passed on with their reason when a listener is present.
 */
package app.router;


public final class RouteListener implements RouterManager.RouterCallback {

    public final RouteScheduler owner;
    public final RouteScheduler.EmptyListener listener;

    public RouteListener(RouteScheduler scheduler, RouteScheduler.EmptyListener listener) {
        this.owner = scheduler;
        this.listener = listener;
    }

    @Override
    public void onSuccess() {
        synchronized (owner) {
            // only takes the scheduler's lock
        }
    }

    @Override
    public void onFailure(String reason) {
        if (listener != null) listener.onFailure(reason);
    }
}
