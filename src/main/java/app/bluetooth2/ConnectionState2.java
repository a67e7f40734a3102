/*
 * Tracks one device's connection lifecycle as an int starting at 1, plus the time the link came
 * up, and tells the worker's BluetoothService when the link is made or lost. The proxy drives it:
 * 2 when a connect starts, 3 on success, 5 on a drop from 3, and 4 otherwise.
 */
package app.bluetooth2;

import android.bluetooth.BluetoothDevice;

import app.log.TaggedLogger;
import app.pool.registry.BluetoothService;
import bluetooth2.BluetoothWorker;

import com.alibaba.fastjson.JSONObject;

public final class ConnectionState2 {
    
    public final BluetoothDevice device;
    public int state;
    public long connectTime;
    public final BluetoothService listener;

    public ConnectionState2(BluetoothDevice device) {
        this.device = device;
        this.connectTime = 0;
        this.state = 1;
        BluetoothWorker.getInstance();
        // May be null; both notifications check it.
        this.listener = (BluetoothService) BluetoothWorker.getService();
    }

    /**
     * Only a move into 3 from another state and a move from 3 into 5 notify the listener. Any
     * other new state just clears connectTime. The new state is stored last, so the switches
     * compare against the old one. Example: connectTime 10000 and a drop at 13500 logs duration
     * 3500 with the given status.
     */
    public final void updateState(int newState, int errorCode) {
        TaggedLogger.log("Bluetooth#ConnectionState", "update connectState#state:" + this.state + ",newState:" + newState);
        if (newState == 3) {
            switch (this.state) {
                case 3:
                    break;
                default:
                    this.connectTime = System.currentTimeMillis();
                    if (this.listener != null) {
                        this.listener.onConnectionStateChanged();
                        break;
                    }
                    break;
            }
        } else if (newState != 5) {
            this.connectTime = 0;
        } else {
            switch (this.state) {
                case 3:
                    long status = (long) errorCode;
                    if (this.connectTime != 0) {
                        JSONObject json = new JSONObject();
                        json.put("address", this.device.getAddress());
                        json.put("duration", Long.valueOf(System.currentTimeMillis() - this.connectTime));
                        json.put("status", Long.valueOf(status));
                        TaggedLogger.log("Bluetooth#ConnectionState", new String[]{"onConnectionDisconnected:" + json});
                        this.connectTime = 0;
                    }
                    if (this.listener != null) {
                        this.listener.onConnectionStateChanged();
                        break;
                    }
                    break;
            }
        }
        this.state = newState;
    }
}
