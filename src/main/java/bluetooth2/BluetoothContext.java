/*
 * Keeps process-wide Bluetooth state in static fields. The first init() call fills scanner and
 * listeners and sets the flag, so later calls return at once; bridge is not set here.
 */
package bluetooth2;

import app.ble.ScannerDelegate;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BluetoothContext {

    public static volatile AtomicBoolean initialized = new AtomicBoolean(false);

    public static ScannerDelegate scanner;

    public static CopyOnWriteArrayList listeners;

    public static BluetoothBridge bridge;

    public static void init() {
        if (initialized.get()) {
            return;
        }
        scanner = ScannerDelegate.getInstance();
        listeners = new CopyOnWriteArrayList();
        initialized.set(true);
    }

}
