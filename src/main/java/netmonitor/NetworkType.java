/*
 * Kind of the active network; the order is read by ordinal when mapping to native types.
 */
package netmonitor;

public enum NetworkType {
    WIFI("wifi"), _2G("2g"), _3G("3g"), _4G("4g"), _5G("5g"), UNKNOWN("unknown"), NONE("none");

    public final String typeName;

    NetworkType(String typeName) {
        this.typeName = typeName;
    }
}
