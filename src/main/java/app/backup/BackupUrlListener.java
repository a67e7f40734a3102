/*
 * Implements UrlTaskContext.OnUrlTaskListener and declares no members of its own.
 */
package app.backup;

import com.dingtalk.quic.http.UrlTaskContext;

public final class BackupUrlListener
        implements UrlTaskContext.OnUrlTaskListener {
}
