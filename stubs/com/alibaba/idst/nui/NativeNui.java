// Stand-in for the NUI speech SDK: no recognizer. A dialog drains the audio its callback supplies and,
// when stopped, reports a final result with empty text; codes are 0 on success and 240 on a wrong call order.
package com.alibaba.idst.nui;

public class NativeNui {
    private static final int SUCCESS = 0;
    private static final int ERROR_STATE = 240;

    private INativeNuiCallback callback;
    private volatile Thread dialog;
    private volatile boolean stopping;
    private volatile boolean cancelled;

    /**
     * Only the callback is kept here; the real SDK also applies the parameters, the log level and
     * saveLog.
     */
    public synchronized int initialize(INativeNuiCallback callback, String parameters, Constants.LogLevel level, boolean saveLog) {
        if (callback == null) return ERROR_STATE;
        this.callback = callback;
        return SUCCESS;
    }

    public synchronized int setParams(String params) {
        return callback == null ? ERROR_STATE : SUCCESS;
    }

    /**
     * vadMode and dialogParams are ignored here, unlike the real SDK, which uses them to choose
     * how speech is detected.
     */
    public synchronized int startDialog(Constants.VadMode vadMode, String dialogParams) {
        if (callback == null || dialog != null) return ERROR_STATE;
        final INativeNuiCallback target = callback;
        stopping = false;
        cancelled = false;
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[640];
            while (!stopping) {
                if (target.onNuiNeedAudioData(buffer, buffer.length) <= 0) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            if (cancelled) return;
            AsrResult result = new AsrResult();
            result.finish = true;
            result.asrResult = "{\"payload\":{\"result\":\"\"}}";
            result.allResponse = result.asrResult;
            target.onNuiEventCallback(Constants.NuiEvent.EVENT_ASR_RESULT, SUCCESS, 0, null, result);
        }, "nui-dialog");
        thread.setDaemon(true);
        dialog = thread;
        thread.start();
        return SUCCESS;
    }

    public synchronized int stopDialog() {
        if (dialog == null) return ERROR_STATE;
        stopping = true;
        dialog = null;
        return SUCCESS;
    }

    public synchronized int cancelDialog() {
        Thread thread = dialog;
        dialog = null;
        cancelled = true;
        stopping = true;
        if (thread != null) thread.interrupt();
        return SUCCESS;
    }

    public synchronized int release() {
        cancelDialog();
        callback = null;
        return SUCCESS;
    }
}
