/*
 * Log handler that QuicNativeHolder.init registers with QuicNative during non-async
 * initialization.
 */
package app.quic;

import com.dingtalk.quic.QuicNative;

public final class QuicLogListener implements QuicNative.OnLogListener {
    public QuicLogListener() {
    }
}
