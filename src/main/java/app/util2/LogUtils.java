/*
 * Writes Android log lines tagged with the caller's class, method, process id and thread id, but
 * only while debugEnabled is true. buildCallerTag finds the caller by scanning the current stack,
 * and formatMessage turns a message plus alternating key/value arguments into one line.
 */
package app.util2;

import android.text.TextUtils;
import android.util.Log;

/**
 * 日志工具
 */
public final class LogUtils {
	/**
	 * Defaults to false, so every log method here does nothing, not even formatting, until it is
	 * set.
	 */
	public static boolean debugEnabled = false;
	public static String buildCallerTag() {
		StackTraceElement element = null;
		try {
			final String MY_CLASS_NAME = LogUtils.class.getName();
			final String THREAD_CLASS_NAME = Thread.class.getName();

			StackTraceElement[] elements = Thread.currentThread().getStackTrace();
			// The stack starts with Thread.getStackTrace and the LogUtils frames; the first frame
			// that is not native and belongs to neither Thread nor LogUtils is the code that
			// called into LogUtils.
			for (StackTraceElement elem : elements) {
				if (!elem.isNativeMethod() &&
						!elem.getClassName().equals(THREAD_CLASS_NAME) &&
						!elem.getClassName().equals(MY_CLASS_NAME)) {
					element = elem;
					break;
				}
			}
		} catch (Throwable e) {
			element = null;
		}

		String callerCls = "";
		String callerMtd = "";
		// When no frame is found, the class and method parts stay empty, giving a tag such as
		// "Utdid...1234.5".
		if (element != null) {
			String cn = element.getClassName();
			if(!TextUtils.isEmpty(cn)) {
				callerCls = cn.substring(cn.lastIndexOf('.') + 1);
			}
			callerMtd = element.getMethodName();
		}

		String procId = String.valueOf(android.os.Process.myPid());
		String threadId = Thread.currentThread().getId() + "";

		StringBuilder callerTag = new StringBuilder();
		// For a caller a.b.Foo.bar in process 1234 on thread 5 this builds "Utdid.Foo.bar.1234.5".
		callerTag.append("Utdid.")
				.append(callerCls).append(".")
				.append(callerMtd).append(".")
				.append(procId).append(".")
				.append(threadId);
		return callerTag.toString();
	}

	/**
	 * Wraps the message in brackets, using "-" when it is null, and writes pairs as key:value; for
	 * example, ("m", "a", 1, "b", 2, "x") gives "[m] a:1,b:2,x".
	 */
	public static String formatMessage(String message, Object... payload) {
		if (message == null) message = "-";

		StringBuilder sb = new StringBuilder();

		sb.append(String.format("[%s] ", message));

		int i = 0;
		final int LEN = payload.length;
		for (i = 0; (i + 1) < payload.length; i += 2) {
			Object key = payload[i];
			Object value = payload[i + 1];
			if (key == null) key = "";
			if (value == null) value = "";
			sb.append(String.format("%s:%s", key,value));
			// A comma follows a pair whenever any payload element remains after it, including a
			// lone trailing element.
			if ((i + 1) < LEN - 1) {
				sb.append(",");
			}
		}
		// After the loop, i equals payload.length - 1 only when the count is odd, so the unpaired
		// last element is appended on its own.
		if (i == payload.length - 1) {
			sb.append(payload[i]);
		}

		return sb.toString();
	}

	public static void logError(Throwable tr, Object... payload) {
		if (debugEnabled) {
			final String message = LogUtils.formatMessage("", payload);
			Log.e(LogUtils.buildCallerTag(), message, tr);
		}
	}

	public static void logEntry() {
		if (debugEnabled) {
			// A null message with no payload formats as "[-] ", so the entry is marked by the
			// caller tag alone.
			final String message = LogUtils.formatMessage(null);
			Log.d(LogUtils.buildCallerTag(), message);
		}
	}

	public static void logDebug(String message, Object... payload) {
		if (debugEnabled) {
			message = LogUtils.formatMessage(message, payload);
			Log.d(LogUtils.buildCallerTag(), message);
		}
	}

	public static void logWarning(String message, Object... payload) {
		if (debugEnabled) {
			message = LogUtils.formatMessage(message, payload);
			Log.w(LogUtils.buildCallerTag(), message);
		}
	}



}
