/*
 * Robolectric test that a request queued in RequestDispatcher before any device exists starts on
 * that device once setDevice supplies it.
 */
package app.bluetooth2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RequestDispatcherTest {
    @Test
    public void requestQueuedBeforeTheDeviceStartsOnceItIsSet() {
        Context context = RuntimeEnvironment.getApplication();
        RequestDispatcher dispatcher = new RequestDispatcher(context);
        final List<BluetoothLeMaster> started = new ArrayList<>();
        dispatcher.pendingRequests.add(new OperationCallback<Object>() {
            @Override
            public String getKey() {
                return "read";
            }

            @Override
            public void onDeviceReady(BluetoothLeMaster device) {
                started.add(device);
            }
        });
        // Sends the execute message while no device is set; idling the main looper runs it now,
        // before setDevice.
        dispatcher.handler.sendEmptyMessage(RequestDispatcher.MSG_REQ_EXCUTE);
        shadowOf(Looper.getMainLooper()).idle();

        // Wraps the remote device at a fixed test address, tied to this dispatcher.
        BluetoothLeDeviceProxyImpl device = new BluetoothLeDeviceProxyImpl(context,
            BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), dispatcher);
        dispatcher.setDevice(device);
        // Idles again so messages posted by setDevice run before the checks; exactly one entry
        // shows the request started once, with this device.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, started.size());
        assertEquals(device, started.get(0));
    }
}
