/*
 * Appends the session's getSn() value to the caller's builder, which is changed in place, then
 * logs the whole builder text under tag with QuabezoTraceUtils.i.
 */
package app.trace2;

import com.obtaren.qwnote.quabezo.QuabezoSession;
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils;

public final class SessionTrace {
	public static void traceSession(QuabezoSession session, StringBuilder builder, String tag) {
		QuabezoTraceUtils.i(tag, builder.append(session.getSn()).toString());
	}
}
