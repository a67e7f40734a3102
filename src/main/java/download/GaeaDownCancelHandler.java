/*
 * Same one-time cancel behavior with a different log tag: the synchronized check lets only the
 * first cancel call log and set the flag.
 */
package download;

import app.logging.LwpLog;

public final class GaeaDownCancelHandler implements Cancelable {
    public boolean cancelled = false;

    @Override // download.Cancelable
    public final synchronized void cancel() {
        if (!this.cancelled) {
            LwpLog.logInfoFormatted("[gaea-down] down cancel %s (%s)", new Object[]{null, null});
            this.cancelled = true;
        }
    }
}
