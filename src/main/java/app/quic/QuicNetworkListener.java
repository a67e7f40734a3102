/*
 * Network handler that QuicNativeHolder.init registers with QuicNative before calling setup.
 */
package app.quic;

import com.dingtalk.quic.QuicNative;

public final class QuicNetworkListener implements QuicNative.OnNetworkListener {
    public QuicNetworkListener() {
    }

}
