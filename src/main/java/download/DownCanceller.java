/*
 * Picks one cancel handler at construction, depending on whether the feature channel is active,
 * and forwards every cancel call to it.
 */
package download;

import app.lwp.support.LwpFeatureConfig;

public final class DownCanceller {
    public final Cancelable canceler = LwpFeatureConfig.isLwpChannelActive() ? new GaeaDownCancelHandler() : new DownCancelHandler();

    public final synchronized void cancel() {
        this.canceler.cancel();
    }
}
