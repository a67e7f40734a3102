/*
 * HTTP service that AladdinManager.init attaches to the native Aladdin instance before initialize.
 */
package app.net2;

import com.dingtalk.aladdin.jni.HttpInterfaceOpen;

public final class HttpInterfaceImpl implements HttpInterfaceOpen {
}
