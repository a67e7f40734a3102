/*
 * Writes per-thread trace logs to the Holmes logger and puts a short generated id at the front of
 * each line. When double write is on, it also mirrors every call onto a second Trace obtained from
 * Doraemon. startTrace must run first: it sets the module and category used by every later log
 * call, and it binds a counted TraceIdReference to the current thread, so a second start on the
 * same instance reuses that reference. endTrace releases the reference and clears the thread's
 * trace id once its count reaches zero. Logging before startTrace throws unless the running mode
 * is 4, and the static TraceRefChecker reports references that were started but never ended.
 */
package com.alibaba.doraemon.holmes.trace;

import app.holmes.HolmesLevel;

import android.os.Message;
import android.text.TextUtils;

import com.alibaba.dingtalk.holmes.utils.HolmesGrayUtils;
import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonSwitch;
import com.alibaba.doraemon.HolmesManager;
import com.alibaba.doraemon.impl.trace.TraceId;
import com.alibaba.doraemon.impl.trace.TraceIdReference;
import com.alibaba.doraemon.impl.trace.TraceIdTransmitter;
import com.alibaba.doraemon.impl.trace.TraceRefChecker;
import com.alibaba.doraemon.performance.DDStringBuilder;
import com.alibaba.doraemon.performance.DDStringBuilderProxy;
import com.alibaba.doraemon.trace.Trace;
import com.alibaba.doraemon.utils.Base62;

import java.io.OutputStream;
import java.util.Date;
import java.util.concurrent.Callable;

import app.holmes2.HolmesController;

/**
 * A trace object for a thread.
 */
public class HolmesTraceImpl implements Trace {
    /**
     * Joins the id, tag, message and head in each log line.
     */
    public final static String LOG_ITEM_SEPARATOR = " ";
    private Trace mTrace;
    /**
     * Read once per instance; when true, the constructor fetches the delegate that every call
     * forwards to before logging.
     */
    private boolean mTraceEnable = HolmesManager.isDoubleWrite();
    /**
     * Short id placed at the front of each log line; it is regenerated on every startTrace call,
     * even when a trace is already open.
     */
    private String mHolmesTraceId;
    /**
     * Counter appended to the timestamp in generateTraceId so that ids generated in the same
     * millisecond get different suffixes.
     */
    private Integer sequenceId = 0;
    /**
     * Shared by all instances; it tracks open references so that startTrace can find ones that
     * were never ended.
     */
    private static TraceRefChecker sTraceRefChecker = new TraceRefChecker();
    protected static TraceIdTransmitter sTraceIdTransmitter = new TraceIdTransmitter();
    private String mModule;
    private String mCategory;

    /**
     * Shortens long messages to the gray-config limit. Example: with a limit of 100 and a
     * 130-character message, the result is its first 100 characters followed by " ...(hide 30)".
     * Null or empty input is returned as is.
     */
    private String cutOverLengthString(String src) {
       if (TextUtils.isEmpty(src)) {
           return src;
       }

        int threshold = HolmesGrayUtils.Companion.getLogSizeLimit();
        if ((src).length() > threshold) {
            long hideLength = (src).length() - threshold;

            DDStringBuilder sb = DDStringBuilderProxy.getDDStringBuilder();
            sb.append(src.substring(0, threshold)).append(" ...(hide ").append(hideLength).append(")");
            return sb.toString();
        }
        return src;
    }


    public HolmesTraceImpl() {
        if (mTraceEnable) {
            mTrace = (Trace) Doraemon.getArtifact("FINAL_TRACE");
        }
    }

    private String generateTraceId() {
        synchronized(sequenceId) {
            // Wraps at 62*62: once the counter reaches 3844 it is reset before the increment, so
            // ids cycle through 1 to 3844.
            if (sequenceId >= 62*62) {
                sequenceId = 0;
            }

            sequenceId++;

            return Base62.encode(System.currentTimeMillis()) + Base62.encode(sequenceId);
        }
    }

    private String mTraceId;
    private TraceIdReference mTraceIdRef;

    /**
     * Builds "id tag msg head" with single spaces; only msg is shortened, and an empty tag or head
     * still leaves its separator.
     */
    private String getLogContent(String tag, String msg, String logHead) {
        StringBuilder content = new StringBuilder();
        content.append(mHolmesTraceId)
                .append(LOG_ITEM_SEPARATOR)
                .append(tag)
                .append(LOG_ITEM_SEPARATOR)
                .append(cutOverLengthString(msg))
                .append(LOG_ITEM_SEPARATOR)
                .append(logHead);
        return content.toString();
    }

    /**
     * Keeps the part after the slash only when there are exactly two segments: "a/b" gives "b",
     * "a/b/c" or "ab" is kept whole, and null or empty gives "".
     */
    private String getModuleName(String moduleName) {
        String result = "";
        if (!TextUtils.isEmpty(moduleName)) {
            String [] bundleNames = moduleName.split("/");
            if (bundleNames.length == 2) {
                result = bundleNames[1];
            } else {
                result = moduleName;
            }
        }
        return result;
    }

    /**
     * Must be called once before tracing so that trace ids are dropped from the shared map when no
     * reference or transfer still holds them; the switch picks which of the two maps is cleaned.
     */
    public static void init() {
        TraceIdReference.addListener(new TraceIdReference.TraceIdRefListener() {
            @Override
            public void onTraceIdRefChanged(TraceIdReference tr) {
                if (tr.getTransferRefCount() == 0 && tr.getRefCount() == 0) {
                    String traceId = tr.getTraceId();
                    if (DoraemonSwitch.traceLockOpt()) {
                        TraceId.sTraceIdRefsV2.remove(traceId);
                    } else {
                        TraceId.sTraceIdRefs.remove(traceId);
                    }
                }
            }
        });
    }

    /**
     * Logs the link between two contexts, with newContext as the tag and context as the message.
     */
    @Override
    public void bridge(String context, String newContext) {
        if (mTrace != null) {
            mTrace.bridge(context, newContext);
        }
        // Without an open trace this throws unless the running mode is 4, where it returns
        // silently; the delegate has already been called either way.
        if (TextUtils.isEmpty(mTraceId)) {
            if (4 != Doraemon.getRunningMode()) {
                throw new RuntimeException("You should call startTraceLog firstly !!");
            }
            return;
        }
        HolmesController.Companion.getInstance().log(mModule, mCategory, HolmesLevel.HolmesLevelInfo, null, null, null, getLogContent(newContext, context, ""));
    }

    /**
     * Logs an incoming link: the current Holmes id becomes the tag and context becomes the
     * message.
     */
    @Override
    public void bridgeFrom(String context) {
        if (mTrace != null) {
            mTrace.bridgeFrom(context);
        }
        if (TextUtils.isEmpty(mTraceId)) {
            if (4 != Doraemon.getRunningMode()) {
                throw new RuntimeException("You should call startTraceLog firstly !!");
            }
            return;
        }
        HolmesController.Companion.getInstance().log(mModule, mCategory, HolmesLevel.HolmesLevelInfo, null, null, null, getLogContent(mHolmesTraceId, context, ""));
    }

    /**
     * Logs an outgoing link: newContext is the tag and the current Holmes id is the message.
     */
    @Override
    public void bridgeTo(String newContext) {
        if (mTrace != null) {
            mTrace.bridgeTo(newContext);
        }
        if (TextUtils.isEmpty(mTraceId)) {
            if (4 != Doraemon.getRunningMode()) {
                throw new RuntimeException("You should call startTraceLog firstly !!");
            }
            return;
        }
        HolmesController.Companion.getInstance().log(mModule, mCategory, HolmesLevel.HolmesLevelInfo, null, null, null, getLogContent(newContext, mHolmesTraceId, ""));
    }

    @Override
    public void endTrace() {
        if (mTrace != null) {
            mTrace.endTrace();
        }
        try {
            // Only a trace that was started holds a reference; the checker entry is ended before
            // the count drops.
            if (mTraceIdRef != null) {
                sTraceRefChecker.endRef(this);
                // The thread trace id is cleared only when this was the last holder, so other
                // holders of the same reference keep the thread id.
                if (mTraceIdRef.decRef() == 0) {
                    TraceId.setThreadTraceId(null);
                }
                mTraceIdRef = null;
            }
            // Cleared even when no reference was held, so a later log call sees no open trace.
            mTraceId = null;
            mModule = null;
            mCategory = null;
        } catch (Throwable e) {
            if (4 != Doraemon.getRunningMode()) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void error(String... logs) {
        if (mTrace != null) {
            mTrace.error(logs);
        }
        // Null or empty logs only reach the delegate; nothing is logged and no open trace is
        // required.
        if (logs != null && logs.length != 0) {
            if (TextUtils.isEmpty(mTraceId)) {
                if (4 != Doraemon.getRunningMode()) {
                    throw new RuntimeException("You should call startTraceLog firstly !!");
                }
                return;
            }

            final String msg;
            String logHead = "";
            String tag = "";
            // Arguments are read as msg, tag, head: with one element the tag and head stay empty,
            // and elements past the third are ignored.
            switch (logs.length) {
            case 1:
                msg = logs[0];
                break;
            case 2:
                msg = logs[0];
                tag = logs[1];
                break;
            default:
                msg = logs[0];
                tag = logs[1];
                logHead = logs[2];
                break;
            }
            HolmesController.Companion.getInstance().log(mModule, mCategory, HolmesLevel.HolmesLevelError, null, null, null, getLogContent(tag, msg, logHead));
        }
    }

    /**
     * Only forwarded to the delegate; without double write this does nothing.
     */
    @Override
    public void fill2OutputStream(OutputStream stream, String traceId, int maxSize, Date minDate, Date maxDate) {
        if (mTrace != null) {
            mTrace.fill2OutputStream(stream, traceId, maxSize, minDate, maxDate);
        }
    }

    @Override
    public void fillAll2OutputStream(String path, OutputStream stream, int maxSize, Date minDate, Date maxDate) {
        if (mTrace != null) {
            mTrace.fillAll2OutputStream(path, stream, maxSize, minDate, maxDate);
        }
    }

    /**
     * Same argument handling as error, but logged at info level; addToSummary only reaches the
     * delegate.
     */
    @Override
    public void info(boolean addToSummary, String... logs) {
        if (mTrace != null) {
            mTrace.info(addToSummary, logs);
        }
        if (logs != null && logs.length != 0) {
            if (TextUtils.isEmpty(mTraceId)) {
                if (4 != Doraemon.getRunningMode()) {
                    throw new RuntimeException("You should call startTraceLog firstly !!");
                }
                return;
            }

            final String msg;
            String logHead = "";
            String tag = "";

            switch (logs.length) {
            case 1:
                msg = logs[0];
                break;
            case 2:
                msg = logs[0];
                tag = logs[1];
                break;
            default:
                msg = logs[0];
                tag = logs[1];
                logHead = logs[2];
                break;
            }

            HolmesController.Companion.getInstance().log(mModule, mCategory, HolmesLevel.HolmesLevelInfo, null, null, null, getLogContent(tag, msg, logHead));
        }
    }

    @Override
    public void info(String... logs) {
        info(false, logs);
    }

    /**
     * Handled by static TraceIdTransmitter methods, independent of this instance's state.
     */
    @Override
    public Message obtainMessage(Runnable callback) {
        return TraceIdTransmitter.obtainMessage(callback);
    }

    /**
     * Module and category are updated on every call, so a repeated start changes them for this
     * instance's later logs.
     */
    @Override
    public void startTrace(String displayName, String bundleName, String... tag) {
        if (mTrace != null) {
            mTrace.startTrace(displayName, bundleName, tag);
        }

        mModule = getModuleName(bundleName);
        mCategory = displayName;


        mHolmesTraceId = generateTraceId();
        if (mTraceIdRef != null) {
            // already in trace
            return;
        }

        // First start on this instance: take a reference, count it and bind its id to the current
        // thread before registering it with the checker.
        mTraceIdRef = TraceId.getTraceIdRef(null, "s");
        mTraceId = mTraceIdRef.getTraceId();

        mTraceIdRef.incRef();
        TraceId.setThreadTraceId(mTraceId);

        sTraceRefChecker.startRef(displayName, mTraceIdRef, this);

        // Each reference the checker reports is released here; running mode 1 throws on the first
        // one, and other modes log an error line for each.
        for (TraceIdReference tr: sTraceRefChecker.checkRef()) {
            tr.decRef();

            if (Doraemon.MODE_DEBUG == Doraemon.getRunningMode()) {
                throw new RuntimeException("traceErr: " + tr.getTag() + " should call endTrace !");
            }
            HolmesController.Companion.getInstance().log(mModule, mCategory, HolmesLevel.HolmesLevelError, null, null, null, "traceErr: " + tr.getTag() + " should call endTrace !");
        }
    }

    @Override
    public Callable<?> wrapCallable(Callable<?> callable) {
        return TraceIdTransmitter.wrapCallable(callable);
    }

    @Override
    public Runnable wrapRunnable(Runnable runnable) {
        return TraceIdTransmitter.wrapRunnable(runnable);
    }
}
