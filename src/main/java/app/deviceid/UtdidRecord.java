/*
 * One device-identity record as UtdidCache builds it: the utdid, the device ids it goes with, when
 * it was made and an extra text.
 */
package app.deviceid;

public final class UtdidRecord {
    public String utdid;
    public String altDeviceId;
    public String deviceId;
    public long timestamp;
    public String extra;
}
