/*
 * Trace handler that QuicNativeHolder.init registers with QuicNative before calling setup.
 */
package app.quic;

import com.dingtalk.quic.QuicNative;

public final class QuicTraceListener implements QuicNative.OnTraceListener {
    public QuicTraceListener() {
    }
}
