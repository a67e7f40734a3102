/*
 * Drives classic Bluetooth pairing and audio-profile connection for one device at a time, and
 * answers one-off queries of bond, A2DP and headset state. Public entry points move onto the main
 * thread. There each request becomes a PendingOperation that must pass startTimeout before any
 * work starts. Completion, failure, timeout and close() all end in cancel, which releases timers,
 * receivers and sockets. A connect checks the bond, discovers the device if needed, briefly opens
 * an SPP socket on a worker thread, asks both profiles to connect, and then runs a delayed
 * QueryAttempt whose State becomes its result.
 */
package com.obtaren.qwnote.iot.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.obtaren.qwnote.iot.callback.Callback;
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

/**
 * 经典蓝牙客户端（资源所有者）。
 *
 * <p>本客户端负责配对、SPP 触发、HFP/A2DP 连接与查询，
 * 以及相关广播注册的生命周期。
 */
public final class ClassicBluetoothClient {

    /**
     * Immutable snapshot passed to callbacks: whether the device is bonded, and whether A2DP and
     * the headset profile report STATE_CONNECTED.
     */
    public static final class State {
        public final boolean isBound;
        public final boolean a2dpConnected;
        public final boolean hfpConnected;

        public State(boolean isBound, boolean a2dpConnected,
                     boolean hfpConnected) {
            this.isBound = isBound;
            this.a2dpConnected = a2dpConnected;
            this.hfpConnected = hfpConnected;
        }
    }

    /** 标准 Serial Port Profile UUID */
    public static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /* 连接流程整体超时 */
    private static final long CONNECT_TIMEOUT_MS = 30000L;
    /* 配对后 SPP socket 的最长连接时间，超时即关闭 */
    private static final long SPP_CLOSE_DELAY_MS = 5000L;
    /* Profile 连接后兜底查询前的延迟 */
    private static final long FINAL_QUERY_DELAY_MS = 3000L;
    /* 一次性状态查询超时 */
    private static final long QUERY_TIMEOUT_MS = 5000L;
    /* 配对尝试的最大次数 */
    private static final int MAX_BOND_RETRIES = 5;

    public final Context appContext;
    public final BluetoothAdapter adapter;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds every operation that passed startTimeout and has not been cancelled. cancel removes
     * entries, so close() iterates over a copy.
     */
    public final HashSet<PendingOperation> activeRequests = new HashSet<PendingOperation>();
    /**
     * At most one connect runs at a time; ConnectAttempt.cancel clears this only while it still
     * points at that attempt.
     */
    public ConnectAttempt currentAttempt;
    /**
     * Set once by close(); after that, startTimeout rejects every new request with a failure
     * callback.
     */
    public boolean closed;

    public ClassicBluetoothClient(Context context, BluetoothAdapter adapter) {
        this.appContext = context.getApplicationContext();
        this.adapter = adapter;
    }

    /**
     * Returns null when Bluetooth can be used, otherwise a failure message. From S on, only
     * BLUETOOTH_CONNECT is checked. Earlier versions need both BLUETOOTH and BLUETOOTH_ADMIN. A
     * null or disabled adapter fails on every version.
     */
    public static String availabilityError(Context context, BluetoothAdapter adapter) {
        String connectPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? Manifest.permission.BLUETOOTH_CONNECT
                : Manifest.permission.BLUETOOTH;
        boolean granted = ContextCompat.checkSelfPermission(context, connectPermission)
                == PackageManager.PERMISSION_GRANTED;
        if (!granted) return "no bluetooth permission";

        if (adapter == null || !adapter.isEnabled()) {
            return "bluetooth not available or not enabled";
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(context,
                Manifest.permission.BLUETOOTH_ADMIN)
                != PackageManager.PERMISSION_GRANTED) {
            return "no bluetooth permission";
        }
        return null;
    }

    /**
     * Fields are read and written on the main thread, except socket, which the worker thread in
     * onBonded assigns under this object's lock.
     */
    public final class ConnectAttempt extends PendingOperation {
        /**
         * Profiles whose connect step has finished, whether or not it succeeded; once both are
         * present, the fallback query is scheduled.
         */
        public final HashSet<Integer> finishedProfiles = new HashSet<Integer>();
        public final Runnable closeSocketTask = () -> closeSocket();
        public final Runnable profileFallbackTask = () -> runProfileFallback();
        public BluetoothSocket socket;
        public BroadcastReceiver receiver;
        public QueryAttempt query;
        /**
         * True while this attempt wants a scan. Discovery-finished broadcasts restart the scan
         * until the device is found or the attempt ends.
         */
        public boolean discoveryStarted;
        /**
         * Set on the first bond success, so onBonded runs once and later BOND_NONE broadcasts stop
         * restarting discovery.
         */
        public boolean paired;
        public int bondRetries;

        public ConnectAttempt(BluetoothDevice device, Callback<State> callback) {
            super(device, callback);
        }

        /**
         * The receiver is registered before the first bond check, so broadcasts caused by that
         * check are not missed; it lives until cancel unregisters it.
         */
        public final void startConnection() {
            QuabezoTraceUtils.i("ClassicBluetoothClient",
                "request connection, bondState=", device.getBondState());

            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // isAvailable runs before the action is read. An adapter broadcast reporting
                    // Bluetooth turned off therefore fails the attempt here, even though
                    // ACTION_STATE_CHANGED is otherwise ignored.
                    if (!isAvailable()) return;
                    String action = intent.getAction();
                    if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                        return;
                    }
                    if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                        if (discoveryStarted) startDiscovery();
                        return;
                    }
                    BluetoothDevice changedDevice = intent.getParcelableExtra(
                            BluetoothDevice.EXTRA_DEVICE);
                    // Broadcasts about other devices are dropped.
                    if (!device.equals(changedDevice)) return;
                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        // Finding the device ends the scan and retries bonding, and that retry
                        // counts toward MAX_BOND_RETRIES.
                        if (discoveryStarted) {
                            stopDiscovery();
                            checkBondState();
                        }
                        return;
                    }
                    if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                        int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                                BluetoothDevice.BOND_NONE);
                        if (bondState == BluetoothDevice.BOND_BONDED) {
                            onBonded();
                        } else if (bondState == BluetoothDevice.BOND_NONE && !paired) {
                            startDiscovery();
                        }
                    }
                }
            };

            IntentFilter filter = new IntentFilter(
                    BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(receiver, filter,
                        Context.RECEIVER_EXPORTED);
            } else {
                appContext.registerReceiver(receiver, filter);
            }
            checkBondState();
        }

        /**
         * bondRetries is incremented before the comparison. With a limit of 5, checks one to five
         * may call createBond and the sixth fails the attempt. If createBond returns false, the
         * device is rediscovered, and its ACTION_FOUND broadcast calls back here.
         */
        public final void checkBondState() {
            if (!isAvailable()) return;
            int bondState = device.getBondState();
            if (bondState == BluetoothDevice.BOND_BONDED) {
                onBonded();
            } else if (bondState == BluetoothDevice.BOND_BONDING) {
                /* 配对进行中，由状态广播驱动；停滞由连接超时处理。 */
            } else if (++bondRetries > MAX_BOND_RETRIES) {
                fail("bluetooth pairing retry limit reached");
            } else if (!device.createBond()) {
                startDiscovery();
            }
        }

        /** 启动设备发现，以便重新找到设备并配对。 */
        public final void startDiscovery() {
            if (!isAvailable()) return;
            String scanPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? Manifest.permission.BLUETOOTH_SCAN
                    : Manifest.permission.ACCESS_FINE_LOCATION;
            if (ContextCompat.checkSelfPermission(appContext, scanPermission)
                    != PackageManager.PERMISSION_GRANTED) {
                fail("no bluetooth discovery permission");
                return;
            }
            // The flag is set even when a scan is already running, so this attempt reacts to that
            // scan's broadcasts instead of starting a second scan.
            discoveryStarted = true;
            if (adapter.isDiscovering()) return;
            if (!adapter.startDiscovery()) {
                fail("bluetooth discovery could not start");
            }
        }

        /**
         * discoveryStarted is cleared first so receiver callbacks stop restarting the scan;
         * cancelDiscovery runs only with scan permission and an active scan.
         */
        private void stopDiscovery() {
            if (!discoveryStarted) return;
            discoveryStarted = false;
            String scanPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? Manifest.permission.BLUETOOTH_SCAN
                    : Manifest.permission.ACCESS_FINE_LOCATION;
            if (ContextCompat.checkSelfPermission(appContext, scanPermission)
                    == PackageManager.PERMISSION_GRANTED && adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
        }

        /**
         * closeSocketTask fires 5000 ms later; closing the socket from the main thread ends a
         * connect() that is still blocking. Whether the connect succeeds, fails or is cut short,
         * the worker always closes the socket and hands off to connectProfiles.
         */
        public final void onBonded() {
            if (!isAvailable() || paired) return;
            paired = true;
            stopDiscovery();
            QuabezoTraceUtils.i("ClassicBluetoothClient", "paired, requesting audio profiles");
            mainHandler.postDelayed(closeSocketTask, SPP_CLOSE_DELAY_MS);
            /* SPP 的 connect() 是阻塞调用，必须在后台线程执行，以免阻塞主线程。 */
            new Thread(() -> {
                try {
                    // cancel sets cancelled and closes the socket under this same lock. Either
                    // cancel sees this socket and closes it, or the thread sees cancelled and
                    // never creates one.
                    synchronized (ConnectAttempt.this) {
                        if (cancelled) return;
                        socket = device.createInsecureRfcommSocketToServiceRecord(
                                SPP_UUID);
                    }
                    socket.connect();
                } catch (IOException e) {
                    QuabezoTraceUtils.w("ClassicBluetoothClient",
                            "SPP unavailable, try profiles: ", e.getMessage());
                } finally {
                    closeSocket();
                    // isAvailable in connectProfiles stops this hand-off for a cancelled attempt.
                    mainHandler.post(this::connectProfiles);
                }
            }, "classic-bt-connect").start();
        }

        /**
         * Removing closeSocketTask keeps a late timer out of the profile phase. A getProfileProxy
         * call that returns false marks its profile done at once; a true return leaves the work to
         * ConnectAttemptProfileListener.
         */
        private void connectProfiles() {
            mainHandler.removeCallbacks(closeSocketTask);
            if (!isAvailable()) return;
            if (!adapter.getProfileProxy(appContext, new ConnectAttemptProfileListener(this),
                    BluetoothProfile.A2DP)) {
                markProfileDone(BluetoothProfile.A2DP);
            }
            if (cancelled) return;
            if (!adapter.getProfileProxy(appContext, new ConnectAttemptProfileListener(this),
                    BluetoothProfile.HEADSET)) {
                markProfileDone(BluetoothProfile.HEADSET);
            }
        }

        /**
         * Duplicates and cancelled attempts are ignored. For example, A2DP then HEADSET brings the
         * set to size 2, which starts a 3000 ms wait before the fallback query.
         */
        public final void markProfileDone(int profile) {
            if (cancelled || !finishedProfiles.add(profile)) return;
            if (finishedProfiles.size() == 2) {
                mainHandler.postDelayed(profileFallbackTask, FINAL_QUERY_DELAY_MS);
            }
        }

        /**
         * The connect callback receives the queried link state rather than the outcome of the
         * connect calls. The nested query has its own 5000 ms timeout inside the 30000 ms connect
         * timeout.
         */
        public final void runProfileFallback() {
            if (!isAvailable()) return;
            query = new QueryAttempt(device, new Callback<State>() {
                @Override
                public void onSuccess(State result) {
                    complete(result);
                }

                @Override
                public void onException(String code, String msg) {
                    fail(msg);
                }
            });
            if (query.startTimeout(QUERY_TIMEOUT_MS)) query.queryProfiles();
        }

        /**
         * Synchronized with socket creation on the worker thread; the field keeps its value, so
         * later calls close the same socket again.
         */
        public final synchronized void closeSocket() {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    QuabezoTraceUtils.w("ClassicBluetoothClient", "close SPP: ",
                            e.getMessage());
                }
            }
        }

        @Override
        public final void cancel() {
            // The early return stops a second cancel, such as one from fail after cleanup, from
            // repeating the cleanup.
            if (cancelled) return;
            synchronized (this) {
                super.cancel();
                closeSocket();
            }
            mainHandler.removeCallbacks(closeSocketTask);
            mainHandler.removeCallbacks(profileFallbackTask);
            if (query != null) query.cancel();
            stopDiscovery();
            if (receiver != null) {
                appContext.unregisterReceiver(receiver);
                receiver = null;
            }
            // Cleared only if no newer attempt has replaced this one.
            if (currentAttempt == this) currentAttempt = null;
        }
    }

    /**
     * One-shot status read. QueryProfileListener fills the two flags and completes the query on
     * the second distinct profile report.
     */
    public final class QueryAttempt extends PendingOperation {
        public final HashSet<Integer> reportedProfiles = new HashSet<Integer>();
        public boolean a2dpConnected;
        public boolean hfpConnected;

        public QueryAttempt(BluetoothDevice device, Callback<State> callback) {
            super(device, callback);
        }

        /**
         * If the A2DP request fails, fail cancels the query and the cancelled check skips the
         * headset request, so the callback fires once.
         */
        public final void queryProfiles() {
            QuabezoTraceUtils.i("ClassicBluetoothClient", "query profiles");
            if (!adapter.getProfileProxy(appContext, new QueryProfileListener(this),
                    BluetoothProfile.A2DP)) {
                fail("bluetooth profile service unavailable");
            }
            if (cancelled) return;
            if (!adapter.getProfileProxy(appContext, new QueryProfileListener(this),
                    BluetoothProfile.HEADSET)) {
                fail("bluetooth profile service unavailable");
            }
        }
    }

    /**
     * complete and fail deliver at most one callback because they cancel first. Because cancel is
     * virtual, they also run a subclass's extra cleanup.
     */
    public abstract class PendingOperation {
        public final BluetoothDevice device;
        public final Callback<State> callback;
        public boolean cancelled;
        public final Runnable timeoutTask = () ->
                fail("classic bluetooth operation timed out");

        public PendingOperation(BluetoothDevice device, Callback<State> callback) {
            this.device = device;
            this.callback = callback;
        }

        final ClassicBluetoothClient outerClient() {
            return ClassicBluetoothClient.this;
        }

        /**
         * When the client is closed or Bluetooth is unusable, this fails the request and returns
         * false; callers start work only on true.
         */
        public final boolean startTimeout(long timeoutMs) {
            String error = closed ? "classic bluetooth client closed"
                    : availabilityError(appContext, adapter);
            if (error != null) {
                fail(error);
                return false;
            }
            activeRequests.add(this); mainHandler.postDelayed(timeoutTask, timeoutMs);
            return true;
        }

        /**
         * Cancelled requests get false with no callback; a request that finds Bluetooth newly
         * unusable is failed.
         */
        public final boolean isAvailable() {
            if (cancelled) return false;
            String error = availabilityError(appContext, adapter);
            if (error != null) fail(error);
            return error == null;
        }

        /**
         * cancel runs before the callback, so anything the callback starts, such as a new connect,
         * sees this request already cleaned up.
         */
        public final void complete(State state) {
            if (cancelled) return;
            cancel();
            QuabezoTraceUtils.i("ClassicBluetoothClient", "complete: bound=", state.isBound,
                    " a2dp=", state.a2dpConnected, " hfp=", state.hfpConnected);
            callback.onSuccess(state);
        }

        public final void fail(String message) {
            if (cancelled) return;
            cancel();
            QuabezoTraceUtils.e("ClassicBluetoothClient", message);
            // Every failure, including timeouts, uses the same code and differs only by message.
            callback.onException("3", message);
        }

        public void cancel() {
            if (cancelled) return;
            cancelled = true; mainHandler.removeCallbacks(timeoutTask);
            activeRequests.remove(this);
        }
    }

    /**
     * Active requests are cancelled without any callback being invoked.
     */
    public void close() {
        runOnMainThread(() -> {
            closed = true;
            ArrayList<PendingOperation> toClose = new ArrayList<PendingOperation>(activeRequests);
            for (PendingOperation request : toClose) request.cancel();
        });
    }

    /**
     * Failing the previous attempt delivers its error callback and, through cancel, clears
     * currentAttempt before the new attempt is stored.
     */
    public void connect(BluetoothDevice device, Callback<State> callback) {
        runOnMainThread(() -> {
            if (currentAttempt != null) currentAttempt.fail("connection request replaced");
            currentAttempt = new ConnectAttempt(device, callback);
            if (currentAttempt.startTimeout(CONNECT_TIMEOUT_MS)) currentAttempt.startConnection();
        });
    }

    /**
     * Queries are not exclusive, so several may run at once.
     */
    public void query(BluetoothDevice device, Callback<State> callback) {
        runOnMainThread(() -> {
            QueryAttempt request = new QueryAttempt(device, callback);
            if (request.startTimeout(QUERY_TIMEOUT_MS)) request.queryProfiles();
        });
    }

    /**
     * On the main looper the task runs inline; from any other thread it is queued, which keeps
     * client state on one thread.
     */
    public final void runOnMainThread(Runnable task) {
        if (Looper.myLooper() == mainHandler.getLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }
}
