/*
 * Marks itself cancelled only once: the synchronized check lets the first cancel call log and set
 * the flag, so later calls do nothing.
 */
package download;

import app.logging.LwpLog;

public final class DownCancelHandler implements Cancelable {
    public boolean cancelled = false;

    @Override // download.Cancelable
    public final synchronized void cancel() {
        if (!this.cancelled) {
            LwpLog.logInfoFormatted("[down] down cancel %s %s", new Object[]{null, null});
            this.cancelled = true;
        }
    }
}
