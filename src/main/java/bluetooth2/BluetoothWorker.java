/*
 * Holds one process-wide instance whose construction starts a HandlerThread named
 * bluetooth-worker-thread. Also offers a lookup of the BluetoothService entry in the object pool
 * registry.
 */
package bluetooth2;

import android.os.Handler;
import android.os.HandlerThread;

import app.pool.registry.BluetoothService;
import app.pool.registry.ObjectPoolRegistry;

public final class BluetoothWorker {
  public static BluetoothWorker getInstance() {
    return InstanceHolder.INSTANCE;
  }

  public static Object getService() {
    // Returns whatever the registry holds for BluetoothService, or null when nothing is
    // registered.
    return ObjectPoolRegistry.pools.get(BluetoothService.class);
  }

  public BluetoothWorker() {
    HandlerThread bluetoothWorkerThread = new HandlerThread("bluetooth-worker-thread");
    bluetoothWorkerThread.start();
    Handler bluetoothWorkerHandler = new Handler(bluetoothWorkerThread.getLooper());
  }
  
  /**
   * The JVM initializes this holder only on the first getInstance() call and only once, so the
   * thread starts then and exactly one instance exists.
   */
  public static final class InstanceHolder {
    public static final BluetoothWorker INSTANCE = new BluetoothWorker();
  }
}
