/*
 * Captures a device's manufacturer, model, build id and Android release, and scores how closely
 * another device matches; each field counts only if every earlier field matched.
 */
package device.match;

import android.os.Build;

import app.log.TaggedLogger;

public final class DeviceModel2 {

    public final String release;
    public final String buildId;
    public final String model;
    public final String manufacturer;

    public DeviceModel2(String release, String buildId, String model, String manufacturer) {
        this.release = release;
        this.buildId = buildId;
        this.model = model;
        this.manufacturer = manufacturer;
    }

    public static DeviceModel2 current() {
        return new DeviceModel2(Build.VERSION.RELEASE, Build.ID, Build.MODEL, Build.MANUFACTURER);
    }

    /**
     * Manufacturer is compared ignoring case and the rest exactly; the same manufacturer and model
     * with a different build id scores 2, and the release is then never compared. Fields of this
     * must be non-null.
     */
    public final int matchScore(DeviceModel2 o) {
        int score = 0;
        if (this.manufacturer.equalsIgnoreCase(o.manufacturer)) {
            ++score;
        }
        if (score == 1 && this.model.equals(o.model)) {
            ++score;
        }
        if (score == 2 && this.buildId.equals(o.buildId)) {
            ++score;
        }
        if (score == 3 && this.release.equals(o.release)) {
            ++score;
        }
        TaggedLogger.log("Bluetooth#AndroidModel", String.format("Score is %s for %s compared to %s",
                score, this.toString(), o));
        return score;
    }

    @Override
    public final String toString() {
        return this.manufacturer + ";" + this.model + ";" + this.buildId + ";" + this.release;
    }
}
