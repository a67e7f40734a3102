/*
 * Static helpers shared by the networking code for device identity, network state, preferences and
 * process checks. A context is stored by init and used as a fallback wherever a null context is
 * passed. The lwp preferences are opened lazily by init, saveToPrefs or getPref and then kept in a
 * volatile field, while getPrefDirect opens them anew on each call. Network state starts as NONE
 * named dd_unknown, and only a Wi-Fi network fills in more. Device id and app version fall back to
 * generated or default values instead of failing.
 */
package app.deviceinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.TransportInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.utils.PrefUtils;
import com.alibaba.doraemon.utils.StorageUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import app.logging.LwpLog;
import app.lwp.support.LwpFeatureConfig;
import app.lwp.support.PlatformConstants;
import netmonitor.NetworkState;
import netmonitor.NetworkType;

public final class DeviceInfo {
    /**
     * Set when the class is loaded; it also seeds the random suffix of the generated device id, so
     * that suffix is the same for every call in one process.
     */
    public static final long startTimeMs = System.currentTimeMillis();
    public static Context appContext;
    public static volatile SharedPreferences prefs;
    /**
     * In-memory copy of the device id, filled from preferences or by generation on the first
     * getDeviceId call.
     */
    public static String deviceId = null;
    /**
     * Built by HeaderBuilder on first use and reused for the rest of the process.
     */
    public static String userAgent = null;
    public static final String defaultAppVersion = "0.0.0";
    /**
     * Digits 0 to 9 followed by letters a to z, so each index equals its digit value in base 36.
     */
    public static final char[] base36Digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z'};
    /**
     * Set by init to the lwp folder beside the app's files directory; it is null before init.
     */
    public static String lwpDirPath;
    /** Read by LwpConnection2's reg reply handler; nothing in the build sets it. */
    public static String routerBuild;

    public static boolean isMainProcess() {
        return Doraemon.isMainProcess();
    }

    public static boolean isDisabled() {
        return false;
    }

    /**
     * This throws only in running mode 1. The Throwable is created here so its stack trace shows
     * the caller, even when the throw happens later. On the main thread the exception reaches the
     * caller directly; otherwise it is posted to the main looper and thrown there, outside the
     * caller's reach.
     */
    public static void throwInDebug(final String... messages) {
        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            final Throwable trace = new Throwable();
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    StringBuilder sb = new StringBuilder();
                    String[] parts = messages;
                    if (parts != null) {
                        for (String part : parts) {
                            sb.append(part);
                        }
                    }
                    sb.append("\n");
                    String header = sb.toString();
                    StringWriter stringWriter = new StringWriter();
                    trace.printStackTrace(new PrintWriter(stringWriter));
                    String fullMessage = header + stringWriter.toString();
                    throw new RuntimeException(fullMessage);
                }
            };
            if (isMainThread()) {
                task.run();
            } else {
                new Handler(Looper.getMainLooper()).post(task);
            }
        }
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public static boolean isDoraemonMode() {
        return Doraemon.getRunningMode() == Doraemon.MODE_DEBUG || Doraemon.getRunningMode() == 2;
    }

    /**
     * Falls back to the stored context when none is given. Returns false when no context exists,
     * the service is missing, no network is active or any Throwable is thrown.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean connected = false;
        Context applicationContext;
        if (context == null) {
            applicationContext = appContext;
        } else {
            applicationContext = context.getApplicationContext();
        }

        if (applicationContext == null) {
            return false;
        }
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                    connected = true;
                }
            }
            return connected;
        } catch (Throwable th) {
            return connected;
        }
    }

    /**
     * Passes true as the reachable flag, so only the network type is filled in and no SSID lookup
     * is made.
     */
    public static NetworkState getNetworkState() {
        return resolveNetworkStateFor(null, true, true);
    }

    /**
     * Passes false, so on Wi-Fi the SSID, and possibly the WLAN IP, are also looked up.
     */
    public static NetworkState getNetworkStateLite() {
        return resolveNetworkStateFor(null, false, true);
    }

    /**
     * Returns the default NONE state named dd_unknown when no context is available or anything
     * throws, for example when the connectivity service is missing.
     */
    public static NetworkState resolveNetworkStateFor(Context context, boolean reachable, boolean ignored) {
        Context applicationContext;
        NetworkState networkState = new NetworkState(NetworkType.NONE, "dd_unknown");
        if (context == null) {
            applicationContext = appContext;
        } else {
            applicationContext = context.getApplicationContext();
        }
        if (applicationContext == null) {
            return networkState;
        }
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            return buildNetworkState(applicationContext, connectivityManager.getActiveNetworkInfo(), reachable);
        } catch (Throwable th) {
            return networkState;
        }
    }

    public static NetworkState buildNetworkState(Context context, NetworkInfo networkInfo, boolean reachable) {
        NetworkState networkState = new NetworkState(NetworkType.NONE, "dd_unknown");
        Context applicationContext;
        if (context == null) {
            applicationContext = appContext;
        } else {
            applicationContext = context.getApplicationContext();
        }
        if (applicationContext == null) {
            return networkState;
        }
        try {
            // The connected flag reflects only whether an active NetworkInfo exists, and it is set
            // before the type check, so it stays true even when the rest of the method exits
            // early.
            networkState.connected = networkInfo != null;
            if (networkInfo != null) {
                WifiInfo wifiInfo = null;
                // Type 1 is ConnectivityManager.TYPE_WIFI; for other types the thrown
                // NullPointerException is caught by the outer handler.
                if (networkInfo.getType() != 1) {
                    Boolean routeSaveOpt = LwpFeatureConfig.routeSaveOptEnabled;
                    // Non-Wi-Fi networks end here and fall back to the default state below
                    throw null;
                }
                networkState.state = NetworkType.WIFI;
                // When reachable is true only the WIFI type is recorded; the SSID and IP lookups
                // below run only when it is false.
                if (!reachable) {
                    // Below API 31 the SSID comes from WifiManager. From 31 on, the first branch
                    // reads no SSID, and the second finds it through network capabilities.
                    boolean legacyApi = Build.VERSION.SDK_INT < 31;
                    if (LwpFeatureConfig.wifiSsidGettingOpt == null) {
                        // The flag is cached once from preferences and is true only when
                        // lwp_wifi_ssid_getting_disable is "1".
                        LwpFeatureConfig.wifiSsidGettingOpt = "1".equals(getPrefDirect("lwp_wifi_ssid_getting_disable", "0"));
                    }
                    if (LwpFeatureConfig.wifiSsidGettingOpt) {
                        if (legacyApi) {
                            WifiManager wifiManager = (WifiManager) applicationContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            if (wifiManager != null) {
                                wifiInfo = wifiManager.getConnectionInfo();
                            }
                            if (wifiInfo != null) {
                                networkState.name = wifiInfo.getSSID();
                                // An <unknown ssid> answer falls back to the network's extra info.
                                if (TextUtils.equals("<unknown ssid>", networkState.name)) {
                                    networkState.name = networkInfo.getExtraInfo();
                                }
                            }
                        }
                        // The IP is filled in only when no usable name was found, such as an empty
                        // name, dd_unknown or <unknown ssid>.
                        if (StringUtils2.isEmpty(networkState.name) || TextUtils.equals("dd_unknown", networkState.name)
                                || TextUtils.equals("<unknown ssid>", networkState.name)) {
                            networkState.ip = getWlanIp();
                        }
                    } else {
                        if (legacyApi) {
                            WifiManager wifiManager = (WifiManager) applicationContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            if (wifiManager != null) {
                                wifiInfo = wifiManager.getConnectionInfo();
                            }
                        } else {
                            ConnectivityManager connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                            // Uses the first network with Wi-Fi transport (TRANSPORT_WIFI is 1)
                            // whose transport info is a WifiInfo.
                            for (Network network : connectivityManager.getAllNetworks()) {
                                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                                if (networkCapabilities != null && networkCapabilities.hasTransport(1)) {
                                    TransportInfo transportInfo = networkCapabilities.getTransportInfo();
                                    if (transportInfo instanceof WifiInfo) {
                                        wifiInfo = (WifiInfo) transportInfo;
                                        break;
                                    }
                                }
                            }
                        }
                        if (wifiInfo != null) {
                            networkState.name = wifiInfo.getSSID();
                            if (TextUtils.equals("<unknown ssid>", networkState.name)) {
                                networkState.name = networkInfo.getExtraInfo();
                            }
                        }
                        if (StringUtils2.isEmpty(networkState.name) || TextUtils.equals("dd_unknown", networkState.name)) {
                            networkState.ip = getWlanIp();
                        }
                    }
                }
            }
        } catch (Throwable th) {
        }
        // Any non-NONE state leaves with a name, so callers see dd_unknown rather than an empty
        // one.
        if (networkState.state != NetworkType.NONE && StringUtils2.isEmpty(networkState.name)) {
            networkState.name = "dd_unknown";
        }
        return networkState;
    }

    /**
     * Returns 3 for Wi-Fi that NetworkRequester reports available for the given network, 1 for
     * Wi-Fi otherwise, 2 for any other non-NONE type, and 4 when there is no network.
     */
    public static int getNetworkTypeCode(Network network) {
        NetworkState networkState = resolveNetworkStateFor(null, true, true);
        boolean otherNetwork = false;
        boolean isWifi = networkState.state == NetworkType.WIFI;
        boolean isNetworkAvailable = NetworkRequester.isNetworkAvailable(network);
        if (!(isWifi) && networkState.state != NetworkType.NONE) {
            otherNetwork = true;
        }
        if (isWifi) {
            if (isNetworkAvailable) {
                return 3;
            } else {
                return 1;
            }
        } else if (otherNetwork) {
            return 2;
        } else {
            return 4;
        }
    }

    /**
     * Stores the context for every later null-context call; a failed preferences lookup is retried
     * later by saveToPrefs or getPref. The lwp folder is created next to the files directory, an
     * existing folder is kept, and any failure is only logged.
     */
    public static void init(Context context) {
        appContext = context;
        if (prefs == null) {
            try {
                prefs = PrefUtils.getSharedPreferences("lwp");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            lwpDirPath = context.getFilesDir().getParent() + "/lwp";
            new File(lwpDirPath).mkdir();
        } catch (Throwable e) {
            LwpLog.logError("Failed to create lwp directory!");
        }
    }

    /**
     * Hashes 16 random bytes into a name-based UUID and returns its high 64 bits as hex, up to 16
     * digits since leading zeros are dropped.
     */
    public static String randomId() {
        Random random = new Random();
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return Long.toHexString(UUID.nameUUIDFromBytes(bytes).getMostSignificantBits());
    }

    /**
     * Checks memory first, then the d_i preference, and only generates and persists a new id when
     * both are empty, so the id survives restarts.
     */
    public static String getDeviceId() {
        String cached = deviceId;
        if (cached != null) {
            return cached;
        }
        String pref = getPref("d_i", null);
        deviceId = pref;
        if (pref != null) {
            return deviceId;
        }
        // Last 7 digits of the current time, 6 characters of the model, 2 random digits
        StringBuilder sb = new StringBuilder();
        String time = Long.toString(System.currentTimeMillis());
        String timePart = time.substring(time.length() - 7);
        String model = Build.MODEL.trim();
        while (model.length() < 6) {
            model = model + "0";
        }
        sb.append(timePart);
        // A timestamp ending in 0123456 and model Pixel, padded to Pixel0, give 0123456Pixel0;
        // longer models are cut to six characters.
        sb.append(model.substring(0, 6));
        // nextInt(100) yields 0 to 99. A single digit is padded on the right, so 7 becomes 70,
        // giving 15 characters in all.
        String suffix = Integer.toString(new Random(startTimeMs).nextInt(100));
        while (suffix.length() < 2) {
            suffix = suffix + "0";
        }
        sb.append(suffix);
        String raw = sb.toString();
        // Flag 2 is Base64.NO_WRAP, so a 15-byte ASCII id encodes to 20 characters with no line
        // break.
        String encoded = Base64.encodeToString(raw.getBytes(), 2);
        savePref("d_i", encoded);
        deviceId = encoded;
        return deviceId;
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * True for an empty value, or for the fixed placeholder id that HeaderBuilder sends when its
     * fixed-id option is on.
     */
    public static boolean isEmptyOrPlaceholder(String value) {
        if ("ffffffffFFFdidFFFfffffff".equals(value) || TextUtils.isEmpty(value)) {
            return true;
        }
        return false;
    }

    public static void savePref(String key, String value) {
        HashMap entries = new HashMap();
        entries.put(key, value);
        try {
            saveToPrefs(entries);
        } catch (Throwable th) {
        }
    }

    /**
     * All entries go into one editor that is applied once, and apply() writes asynchronously. When
     * preferences cannot be opened or editing throws, the whole map is dropped silently.
     */
    public static void saveToPrefs(HashMap entries) {
        if (prefs == null) {
            try {
                prefs = PrefUtils.getSharedPreferences("lwp");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (prefs == null) {
            return;
        }
        try {
            SharedPreferences.Editor editor = prefs.edit();
            for (Map.Entry entry : (Set<Map.Entry>) entries.entrySet()) {
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                // Empty values delete the key
                if (TextUtils.isEmpty(value)) {
                    editor.remove(key);
                } else {
                    editor.putString(key, value);
                }
            }
            editor.apply();
        } catch (Exception e) {
        }
    }

    /**
     * Returns the default when preferences cannot be opened, but null if reading throws, since
     * value keeps its initial null.
     */
    public static String getPref(String key, String defaultValue) {
        if (prefs == null) {
            try {
                prefs = PrefUtils.getSharedPreferences("lwp");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String value = null;
        if (prefs == null) {
            return defaultValue;
        }
        try {
            value = prefs.getString(key, defaultValue);
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Opens the lwp preferences through PrefUtils on every call instead of using the cached field;
     * the same default and null rules as getPref apply.
     */
    public static String getPrefDirect(String key, String defaultValue) {
        String value = null;
        SharedPreferences sharedPreferences;
        try {
            sharedPreferences = PrefUtils.getSharedPreferences(null, "lwp", true);
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            sharedPreferences = null;
        }
        if (sharedPreferences == null) {
            return defaultValue;
        }
        try {
            value = sharedPreferences.getString(key, defaultValue);
        } catch (Exception ignoredException) {
        }

        return value;
    }

    public static String getLwpDirPath() {
        return lwpDirPath;
    }

    /**
     * Unlike getLwpDirPath, which returns the folder set by init, this asks StorageUtils for an
     * internal cache folder for lwp under gaea.
     */
    public static String getLwpDir() {
        return getCacheDir("lwp");
    }

    public static String getCacheDir(String child) {
        return StorageUtils.getInternalCacheDir(appContext, "gaea", child, StorageUtils.FileType.OTHER);
    }

    /**
     * Returns 0.0.0 when no context is stored or the package lookup throws.
     */
    public static String getAppVersion() {
        Context context = appContext;
        if (context == null) {
            return defaultAppVersion;
        }
        try {
            return context.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (Throwable th) {
            return defaultAppVersion;
        }
    }

    /**
     * Falls back to PlatformConstants.appKey when the l_u preference is missing or empty.
     */
    public static String getLastUid() {
        String pref = getPref("l_u", null);

        if (StringUtils2.isEmpty(pref)) {
            return PlatformConstants.appKey;
        }
        return pref;
    }

    /**
     * Returns null for an empty key, when no context is available, or when the package is not
     * found; other exceptions are not caught here.
     */
    public static String getMetaDataString(Context context, String key) {
        if (StringUtils2.isEmpty(key)) {
            return null;
        }
        if (context == null) {
            context = appContext;
        }
        if (context == null) {
            return null;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            return packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Returns the first non-loopback IPv4 address of any interface whose name contains wlan, or an
     * empty string when none exists or enumeration throws.
     */
    public static String getWlanIp() {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            if (networkInterfaces == null) {
                return "";
            }
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                if (networkInterface != null) {
                    String name = networkInterface.getName();
                    if (!TextUtils.isEmpty(name) && name.contains("wlan")) {
                        Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                        while (true) {
                            if (!inetAddresses.hasMoreElements()) {
                                break;
                            }
                            InetAddress address = inetAddresses.nextElement();
                            if (!address.isLoopbackAddress() && (address instanceof Inet4Address)) {
                                return address.getHostAddress();
                            }
                        }
                    }
                }
            }
            return "";
        } catch (Throwable th) {
            th.printStackTrace();
            return "";
        }
    }
}
