/*
 * Trace callback type shared by Aladdin and Gaea; each manager creates its own instance.
 */
package app.net2;

import com.dingtalk.aladdin.jni.TraceInterfaceOpen;
import com.dingtalk.gaea.jni.GaeaTraceInterface;

public final class TraceService implements TraceInterfaceOpen, GaeaTraceInterface {

}
