/*
 * Takes one parsed scan result on the main thread. It is dropped when its scan listener is no
 * longer the service's current one; a device already found is dropped too unless duplicates are
 * allowed. Else the entry goes into the device cache and waits in pendingDevices for the next flush.
 */
package scanresult;

import com.obtaren.qwnote.iot.jsapi.EappScanService;

import org.json.JSONObject;

import scan.ScanListener;

public final class ScanResultRunnable implements Runnable {
    public final EappScanService host;
    public final ScanListener scanCallback;
    public final String deviceId;
    public final JSONObject entry;

    public ScanResultRunnable(EappScanService host, ScanListener scanCallback, String deviceId, JSONObject entry) {
        this.host = host;
        this.scanCallback = scanCallback;
        this.deviceId = deviceId;
        this.entry = entry;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        if (!host.discovering || host.scanCallback != scanCallback) {
            return;
        }
        if (!host.allowDuplicates && host.deviceCache.containsKey(deviceId)) {
            return;
        }
        host.deviceCache.put(deviceId, entry);
        host.pendingDevices.put(deviceId, entry);
    }
}
