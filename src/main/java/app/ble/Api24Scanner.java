/*
 * Spaces out scan stops on the main thread. stopScan detaches the listener at once, then posts a
 * task that either stops the callback now or queues a ScanTask. handleMessage drains the queue
 * with two messages. Message 1 takes the next task and schedules message 2 after the remaining
 * wait. Message 2 performs the stop, stamps lastStopTime and sends message 1 again. lastStopTime,
 * pendingTasks and currentTask are only touched on the main looper.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import scan.ScanFilter2;
import scan.ScanListener;
import app.log.CommonSwitchHelper;
import app.log.TaggedLogger;


import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

// Stops are spaced at least 6050 ms apart; stops requested sooner are queued.
public class Api24Scanner extends LocationScanner implements Handler.Callback {
    /**
     * Bound to the main looper, so handleMessage and the posted runnables run one at a time.
     */
    public final Handler handler = new Handler(Looper.getMainLooper(), this);
    /**
     * Zero until the first stop, so the very first stop always runs immediately.
     */
    public long lastStopTime;
    public final LinkedList<ScanTask> pendingTasks = new LinkedList<>();
    /**
     * Non-null while a delayed stop is scheduled. This stops message 1 from scheduling a second
     * one at the same time.
     */
    public ScanTask currentTask;

    public Api24Scanner(BluetoothAdapter adapter) {
        super(adapter);
    }

    @Override
    public final ScanCallback createCallback(ArrayList<ScanFilter2> filters, ScanListener listener) {
        return new TimedScanCallback(filters, listener);
    }

    @Override
    public final boolean handleMessage(Message msg) {
        if (msg.what == 1) {
            if (currentTask == null && !pendingTasks.isEmpty()) {
                currentTask = pendingTasks.remove();
                // Remaining wait. For example, a last stop 2000 ms ago gives 6050 - 2000 = 4050
                // ms. If the wait has already passed, the delta is negative and Handler delivers
                // the message without delay.
                long delta = 6050L - (System.currentTimeMillis() - lastStopTime);
                TaggedLogger.log("Bluetooth#ScannerDelegateImplV24", " stopScan " + currentTask.toString() + " in " + delta + " later");
                handler.sendEmptyMessageDelayed(2, delta);
            }
        } else if (msg.what == 2) {
            if (currentTask != null) {
                stopScanCallback(currentTask.callback);
                currentTask = null;
                lastStopTime = System.currentTimeMillis();
                // Restarts the queue. Because lastStopTime was just set, the next task waits the
                // full 6050 ms.
                handler.sendEmptyMessage(1);
            }
        }
        return true;
    }

    @Override
    public final void stopScan(ScanListener listener) {
        if (adapter != null && listener != null && scanCallbacks.containsKey(listener)) {
            // Removed from scanCallbacks right away. A new startScan for the same listener is then
            // not treated as a restart, even while its old stop is still pending.
            final ScanCallback cb = scanCallbacks.remove(listener);
            if (cb == null) {
                return;
            } else {
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                if (scanner == null || !adapter.isEnabled() || adapter.getState() != BluetoothAdapter.STATE_ON) {
                    listener.onScanFailed(5);
                    return;
                }
            }

            // Only callbacks made by this class's createCallback go through the spacing logic. Any
            // other type returns here without a stop.
            if (!(cb instanceof TimedScanCallback)) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Building the task clears the callback's listener. Results that arrive before
                    // the delayed stop are then dropped instead of reported.
                    ScanTask task = new ScanTask((TimedScanCallback) cb);
                    // For example, a last stop 7000 ms ago stops now, while one 3000 ms ago queues
                    // the task and wakes the queue with message 1.
                    if (System.currentTimeMillis() - lastStopTime > 6050L) {
                        lastStopTime = System.currentTimeMillis();
                        stopScanCallback(task.callback);
                        TaggedLogger.log("Bluetooth#ScannerDelegateImplV24", " stopScan " + task.toString() + " immediately");
                    } else {
                        pendingTasks.add(task);
                        handler.sendEmptyMessage(1);
                    }
                }
            });
        } else {
            // Listeners with no tracked callback are only logged.
            TaggedLogger.log("Bluetooth#ScannerDelegateImplV24", " unknown callback " + listener.toString());
        }
    }

    public final void stopScanCallback(TimedScanCallback callback) {
        // Checked again at stop time, because Bluetooth may have been turned off during the wait.
        // In that case the stop is skipped.
        if (adapter.getBluetoothLeScanner() != null && adapter.isEnabled() && adapter.getState() == BluetoothAdapter.STATE_ON) {
            adapter.getBluetoothLeScanner().stopScan(callback);
        }
    }

    public static final class ScanTask {
        public final TimedScanCallback callback;
        /**
         * Milliseconds the scan had run when its stop was requested. It is used only in the log
         * text.
         */
        public final long elapsed;

        public ScanTask(TimedScanCallback callback) {
            TimedScanCallback.clearListener(callback);
            this.callback = callback;
            this.elapsed = System.currentTimeMillis() - TimedScanCallback.getStartTime(callback);
        }

        @Override
        public final String toString() {
            return "ScannerTask [" + "Callback=" + this.callback.tag + ", duration=" + this.elapsed + "]";
        }
    }

    public static final class TimedScanCallback extends ScanCallback {
        /**
         * Volatile so that a clear made on the main thread by ScanTask is seen by the next
         * callback, whichever thread delivers it.
         */
        public volatile ScanListener listener;
        public final long startTime;
        public final List<ScanFilter2> filters;
        public final String tag;

        public TimedScanCallback(ArrayList<ScanFilter2> filters, ScanListener listener) {
            this.listener = listener;
            this.filters = filters;
            this.startTime = System.currentTimeMillis();
            // Fixed at creation from the listener's hash. It serves as toString and as the name in
            // the stop logs.
            this.tag = "@" + Integer.toHexString(listener.hashCode());
        }

        public static void clearListener(TimedScanCallback callback) {
            callback.listener = null;
        }

        public static long getStartTime(TimedScanCallback callback) {
            return callback.startTime;
        }

        @Override
        public final void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // A cleared listener means a stop is already pending, so late failures are ignored.
            final ScanListener listener = this.listener;
            if (listener == null) {
                return;
            }
            listener.onScanFailed(errorCode);
            TaggedLogger.log("Bluetooth#ScannerDelegateImplV24", "onScanFailed#errorCode:" + errorCode);
        }

        @Override
        public final void onScanResult(int callbackType, ScanResult result) {
            // Returns early once ScanTask has cleared the listener or when the result has no
            // device.
            final ScanListener listener = this.listener;
            if (listener == null || result.getDevice() == null) {
                return;
            }

            byte[] scanRecord = (result.getScanRecord() != null && result.getScanRecord().getBytes() != null) ?
                    result.getScanRecord().getBytes() : null;

            CommonSwitchHelper.isBluetoothNewImplEnabled();
            CommonSwitchHelper.logSwitchBooleanNotImpl();

            // Same rule as the other forwarders: no filters reports everything, otherwise there is
            // one report if any filter matches.
            if (filters == null || filters.isEmpty()) {
                listener.onScanResult(result.getDevice(), result.getRssi(), scanRecord);
            } else {
                //逐条分析Filter
                for (ScanFilter2 next : filters) {
                    if (next.matches(result.getDevice())) {//只有符合条件的设备才上报
                        listener.onScanResult(result.getDevice(), result.getRssi(), scanRecord);
                        break;
                    }
                }
            }
        }

        @Override
        public final String toString() {
            return tag;
        }
    }
}
