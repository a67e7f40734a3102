/*
 * Configures and starts the native Aladdin resolver once per process. getInstance supplies the
 * shared manager, and GaeaManager.init calls initWithAppKey, which records the app key and then
 * runs init. init fills a SettingOpen with versions, identity, network status, default URIs from
 * buildUris and a per-process storage root. It then attaches the trace, config, delegate and HTTP
 * services, and only after that calls initialize. The native object is read back later through
 * getAladdin.
 */
package app.net2;

import android.text.TextUtils;

import app.deviceinfo.DeviceInfo;
import app.deviceinfo.StringUtils2;
import app.logging.LwpLog;
import app.lwp.support.LwpFeatureConfig;
import app.router.ResolverUrl;
import com.dingtalk.aladdin.AladdinNative;
import com.dingtalk.aladdin.jni.NetworkStatusOpen;
import com.dingtalk.aladdin.jni.NetworkTypeOpen;
import com.dingtalk.aladdin.jni.Scene;
import com.dingtalk.aladdin.jni.SettingOpen;
import com.dingtalk.aladdin.jni.SiteType;
import com.dingtalk.aladdin.jni.UriOpen;
import connection.ResolverConfig;
import net.peldefen.IpStackDetector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class AladdinManager {

    /**
     * Created lazily by getInstance and shared by all callers in the process.
     */
    public static AladdinManager instance;

    public final AtomicLong lastRequestTime = new AtomicLong(0);
    public final AladdinNative aladdin;
    /**
     * Set only after init returns inside initWithAppKey, so an init that throws leaves it false
     * and a later call tries again.
     */
    public volatile boolean initialized = false;
    /**
     * Filled by initWithAppKey, or by init from the config's app-key header when it is still null
     * or empty.
     */
    public String appKey;

    /**
     * Fallback endpoints. The first five are main addresses: the main site, plus the download,
     * huge download, upload and huge upload sites on hosts 1 and 2. The last five are backup
     * request addresses over udp, http on port 80, quic, lws and tls on hosts 4 to 8. buildUris
     * adds them only for the default resolver base URL.
     */
    public final UriOpen[] defaultUris = {
            new UriOpen(
                    StringUtils2.concat("lws://", ServerHostCatalog.getHost(1),
                    ":443?sni=", "default", "&pub-key=",
                    "f81fb18a17436ee149a8e93825fb573400d91ad7058d4876c18abca1de60bd32"),
                    ServerHostCatalog.getHost(1), SiteType.KMAINSITE, Scene.KMAINADDRESS),
            new UriOpen(
                    StringUtils2.concat("lws://", ServerHostCatalog.getHost(2),
                    ":443?sni=", "default", "&pub-key=",
                    "f81fb18a17436ee149a8e93825fb573400d91ad7058d4876c18abca1de60bd32"),
                    ServerHostCatalog.getHost(2), SiteType.KDOWNLOADSITE, Scene.KMAINADDRESS),
            new UriOpen(
                    StringUtils2.concat("lws://", ServerHostCatalog.getHost(2),
                    ":443?sni=", "default", "&pub-key=",
                    "f81fb18a17436ee149a8e93825fb573400d91ad7058d4876c18abca1de60bd32"),
                    ServerHostCatalog.getHost(2), SiteType.KHUGEDOWNLOADSITE, Scene.KMAINADDRESS),
            new UriOpen(
                    StringUtils2.concat("lws://", ServerHostCatalog.getHost(2),
                    ":443?sni=", "default", "&pub-key=",
                    "f81fb18a17436ee149a8e93825fb573400d91ad7058d4876c18abca1de60bd32"),
                    ServerHostCatalog.getHost(2), SiteType.KUPLOADSITE, Scene.KMAINADDRESS),
            new UriOpen(
                    StringUtils2.concat("lws://", ServerHostCatalog.getHost(2),
                    ":443?sni=", "default", "&pub-key=",
                    "f81fb18a17436ee149a8e93825fb573400d91ad7058d4876c18abca1de60bd32"),
                    ServerHostCatalog.getHost(2), SiteType.KHUGEUPLOADSITE, Scene.KMAINADDRESS),
            new UriOpen(
                    StringUtils2.concat("udp://", ServerHostCatalog.getHost(4),
                    ":443?sni=", "backup", "&pub-key=",
                    "741cf40d3bdd9ed1af96eed70621bd99f7d1e32a839f7c3b31eae9dcc8609103"),
                    ServerHostCatalog.getHost(4), SiteType.KMAINSITE, Scene.KBACKUPREQUESTADDRESS),
            new UriOpen(
                    StringUtils2.concat("http://", ServerHostCatalog.getHost(5),
                    ":80?sni=", "backup", "&pub-key=",
                    "741cf40d3bdd9ed1af96eed70621bd99f7d1e32a839f7c3b31eae9dcc8609103"),
                    ServerHostCatalog.getHost(5), SiteType.KMAINSITE, Scene.KBACKUPREQUESTADDRESS),
            new UriOpen(
                    StringUtils2.concat("quic://", ServerHostCatalog.getHost(6),
                    ":443"),
                    ServerHostCatalog.getHost(6), SiteType.KMAINSITE, Scene.KBACKUPREQUESTADDRESS),
            new UriOpen(
                    StringUtils2.concat("lws://", ServerHostCatalog.getHost(7),
                    ":443?sni=", "backup", "&pub-key=",
                    "741cf40d3bdd9ed1af96eed70621bd99f7d1e32a839f7c3b31eae9dcc8609103"),
                    ServerHostCatalog.getHost(7), SiteType.KMAINSITE, Scene.KBACKUPREQUESTADDRESS),
            new UriOpen(
                    StringUtils2.concat("tls://", ServerHostCatalog.getHost(8),
                    ":443"),
                    ServerHostCatalog.getHost(8), SiteType.KMAINSITE, Scene.KBACKUPREQUESTADDRESS),
    };

    public AladdinManager() {
        this.aladdin = new AladdinNative();
    }

    public final void init(ResolverConfig config) {
        // A null config returns before anything is set or attached, leaving the native side
        // uninitialized.
        if (config == null) {
            return;
        }

        SettingOpen setting = new SettingOpen();

        setting.baseUrl = ResolverUrl.getAidnsUrl();
        setting.sdkVersion = "5.0.8.56";
        setting.clientVersion = DeviceInfo.getAppVersion();
        setting.os = "android";

        // TextUtils.isEmpty treats null and empty alike. When the config has no custom headers,
        // the key stays empty and is passed on that way.
        if (TextUtils.isEmpty(this.appKey)) {
            LwpLog.logInfo("init aladdin app-key empty and get");
            Map<String, String> headers = config.getCustomHeaders();
            if (headers != null) {
                this.appKey = headers.get("app-key");
            }
        }
        setting.appKey = this.appKey;
        setting.uid = DeviceInfo.getLastUid();

        LwpLog.logInfo(" init aladdin\uff1a " + setting.baseUrl);

        // Network type and detected IP stack are sampled once here, at init time.
        NetworkTypeOpen networkType = buildNetworkType();
        NetworkStatusOpen networkStatus = new NetworkStatusOpen(networkType,
                IpStackDetector.detectIpStack());
        setting.networkStatus = networkStatus;

        // Needs a non-null baseUrl, since buildUris calls contains on it.
        setting.defaultUris = buildUris(setting.baseUrl, config);

        // The main process and other processes get separate storage directories, so they do not
        // share one store. For example, the main process ends at the lwp dir plus /aladdin_common.
        String dirName = DeviceInfo.isMainProcess() ? "aladdin_common" : "aladdin_push_common";

        if (DeviceInfo.isDoraemonMode()) {
            String env = config.getEnv();
            if (!TextUtils.isEmpty(env)) {
                dirName = dirName + "_" + env;
            }
        }

        setting.storageRootPath = StringUtils2.concat(
                DeviceInfo.getLwpDirPath(), "/", dirName);
        setting.requireUnit = true;
        setting.requireSlave = true;

        setting.defaultEndPointsEnable = false;
        if (LwpFeatureConfig.isNetDefaultEndPointsV2Enabled()) {
            setting.defaultEndPointsEnable = true;
        }

        // The four services are attached before initialize(setting), so they are already in place
        // when the native side starts with this setting.
        this.aladdin.setTraceService(new TraceService());
        this.aladdin.setConfigService(new ConfigServiceImpl());
        this.aladdin.setDelegate(new AladdinDelegateImpl());
        this.aladdin.setHttpService(new HttpInterfaceImpl());
        this.aladdin.initialize(setting);
    }

    public static AladdinManager getInstance() {
        if (instance == null) {
            synchronized (AladdinManager.class) {
                if (instance == null) {
                    instance = new AladdinManager();
                }
            }
        }
        return instance;
    }

    /**
     * Maps by ordinal, so the result depends on the declaration order of the device network type.
     * Ordinal 3 gives K4G, 6 gives KNONETWORK, and 5 or any unlisted ordinal gives
     * KUNKNOWNNETWORK. Reordering that enum silently changes the mapping.
     */
    public static NetworkTypeOpen buildNetworkType() {
        switch (DeviceInfo.getNetworkState().state.ordinal()) {
            case 0:
                return NetworkTypeOpen.KWIFI;
            case 1:
                return NetworkTypeOpen.K2G;
            case 2:
                return NetworkTypeOpen.K3G;
            case 3:
                return NetworkTypeOpen.K4G;
            case 4:
                return NetworkTypeOpen.K5G;
            case 6:
                return NetworkTypeOpen.KNONETWORK;
            default:
                return NetworkTypeOpen.KUNKNOWNNETWORK;
        }
    }

    /**
     * Static check on the native library that does not touch or create the manager.
     */
    public static boolean isLibraryLoaded() {
        return AladdinNative.getLibraryHasLoad();
    }

    public final AladdinNative getAladdin() {
        return aladdin;
    }

    /**
     * One-shot entry point. The key is stored before init, so init skips the header fallback when
     * the key is non-empty. A null config still marks the manager initialized even though init did
     * nothing, so later calls with a real config return at once.
     */
    public final void initWithAppKey(String key, ResolverConfig config) {
        if (initialized) {
            return;
        }
        this.appKey = key;
        init(config);
        initialized = true;
    }

    /**
     * Picks endpoints by base URL. If it contains the default resolver address, the result is a
     * quic entry on host 3 (added only when config is non-null) followed by all ten defaults,
     * giving 11 or 10 entries. Otherwise, a non-null config yields two main-address entries on
     * hosts 1 and 2 for the main and upload sites, and a null config yields an empty list.
     */
    public final ArrayList<UriOpen> buildUris(String baseUrl, ResolverConfig config) {
        ArrayList<UriOpen> uris = new ArrayList<UriOpen>();
        if (baseUrl.contains("https://resolver.imhub.example")) {
            if (config != null) {
                uris.add(new UriOpen(ResolverConfig.getQuicUri().toString(),
                        ServerHostCatalog.getHost(3), SiteType.KMAINSITE, Scene.KUNSPECIFICADDRESS));
            }
            uris.addAll(Arrays.asList(this.defaultUris));
        } else if (config != null) {
            uris.add(new UriOpen(
                    StringUtils2.concat("lws://", ServerHostCatalog.getHost(1), ":443?sni=", "default", "&pub-key=",
                            "f81fb18a17436ee149a8e93825fb573400d91ad7058d4876c18abca1de60bd32"),
                    ServerHostCatalog.getHost(1), SiteType.KMAINSITE, Scene.KMAINADDRESS));
            uris.add(new UriOpen(
                    StringUtils2.concat("lws://", ServerHostCatalog.getHost(2), ":443?sni=", "default", "&pub-key=",
                            "f81fb18a17436ee149a8e93825fb573400d91ad7058d4876c18abca1de60bd32"),
                    ServerHostCatalog.getHost(2), SiteType.KUPLOADSITE, Scene.KMAINADDRESS));
        }
        return uris;
    }
}
