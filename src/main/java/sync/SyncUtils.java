/*
 * Bridges the two sync versions. buildV1ContextModel gathers v1 cursors from SyncService2 and the
 * unit-channel registry into a SyncContextModel. buildContextModel loads the DtSync native library
 * and asks for a v2 model, or returns an empty one when loading fails. downgradeToV1 writes that
 * model into the v1 stores and then clears the stored v2 flags, while the preference builders
 * assemble fixed stream settings.
 */
package sync;

import android.text.TextUtils;

import com.alibaba.android.sync.SyncDispatchTimeoutOption;
import com.alibaba.android.sync.SyncLogHandler;
import com.alibaba.android.sync.SyncLogLevel;
import com.alibaba.android.sync.SyncManager;
import com.alibaba.android.sync.SyncRetryExponential;
import com.alibaba.android.sync.SyncStreamCachePreference;
import com.alibaba.android.sync.SyncStreamPreference;
import com.alibaba.android.sync.SyncStreamRetryPreference;
import com.alibaba.android.sync.SyncStreamTimeoutPreference;
import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.statistics.Statistics;
import com.alibaba.wukong.idl.sync.models.SyncChannelListModel;
import com.alibaba.wukong.idl.sync.models.SyncContextModel;
import com.alibaba.wukong.idl.sync.models.SyncInfoModelList;
import com.alibaba.wukong.idl.sync.models.SyncTopicModel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.config.CloudConfigCache;
import app.config.ConfigStore;
import app.deviceinfo.StringUtils2;
import app.report.TraceHelper;
import app.report.WkStatReporter;
import app.sync.base.SyncCursor;
import app.sync.model.SyncChannelBase;
import app.sync.model.SyncService2;
import app.sync.manager.SyncManagerRegistry;
import app.sync.manager.SyncTopicMapper;
import app.sync.core2.SyncUnit;

/**
 * Sync helper: builds v1 and v2 sync context models, downgrades from v2 to v1
 * and provides the v2 stream preferences.
 */
public final class SyncUtils {

    public static Field cachedField;
    /**
     * Written only by ensureLibraryLoaded and volatile, so a true set by one thread lets others
     * skip the load; once true it is never reset, since the failure path runs only while it is
     * false.
     */
    public static volatile boolean soLoaded = false;

    /** Build v1 SyncContextModel from v1 SyncService2 cursors */
    public static SyncContextModel buildV1ContextModel() {
        SyncCursor syncCursor = SyncService2.getInstance().syncChannel.getCursor();
        // A missing v1 cursor is replaced with an all-zero cursor, so the "sync" and "synca" keys
        // are always present in topics.
        if (syncCursor == null) {
            syncCursor = createEmptyTopic("sync");
        }
        SyncContextModel contextModel = new SyncContextModel();
        HashMap<String, SyncTopicModel> topicModelMap = new HashMap<String, SyncTopicModel>();
        contextModel.topics = topicModelMap;
        topicModelMap.put("sync", SyncCursor.toTopicModel(syncCursor));

        SyncCursor syncACursor = SyncService2.getInstance().syncAChannel.getCursor();
        if (syncACursor == null) {
            syncACursor = createEmptyTopic("synca");
        }
        topicModelMap.put("synca", SyncCursor.toTopicModel(syncACursor));

        // unit topics
        contextModel.unitTopics = new HashMap<String, SyncChannelListModel>();
        List<String> topicList = new ArrayList<String>(SyncTopicMapper.unitTopics);
        for (String topic : topicList) {
            if (TextUtils.isEmpty(topic)) continue;
            SyncManagerRegistry registry = SyncManagerRegistry.SyncTopicStoreHolder.instance;
            List<SyncCursor> cursors;
            // Cursors are read under the registry's monitor after ensureLoaded, then copied into a
            // local list so the model conversion below runs outside the lock.
            synchronized (registry) {
                registry.init();
                Map channelMap = (Map) registry.managers.get(topic);
                // A topic with no channel map yields null here and is left out of unitTopics.
                if (channelMap == null) {
                    cursors = null;
                } else {
                    cursors = new ArrayList<SyncCursor>(channelMap.size());
                    for (Object value : channelMap.values()) {
                        SyncChannelBase channel = (SyncUnit) value;
                        // Null channels, and channels whose cursor is null, are skipped rather
                        // than added as empty entries.
                        if (channel == null) continue;
                        SyncCursor cursor = channel.getCursor();
                        if (cursor != null) {
                            cursors.add(cursor);
                        }
                    }
                }
            }
            ArrayList<SyncTopicModel> channels = null;
            if (cursors != null) {
                channels = new ArrayList<SyncTopicModel>(cursors.size());
                for (SyncCursor cursor : cursors) {
                    SyncTopicModel topicModel = SyncCursor.toTopicModel(cursor);
                    if (topicModel == null) continue;
                    channels.add(topicModel);
                }
            }
            SyncChannelListModel channelList = null;
            // A topic is put only when at least one cursor converted to a non-null SyncTopicModel;
            // a topic with two channels, one lacking a cursor, maps to a one-element list, and a
            // topic whose channels all lack cursors is omitted.
            if (channels != null && !channels.isEmpty()) {
                channelList = new SyncChannelListModel();
                channelList.syncChannels = channels;
            }
            if (channelList != null) {
                contextModel.unitTopics.put(topic, channelList);
            }
        }

        TraceHelper.logSyncV2("SyncUtils", "get v1 syncContextModel:", contextModel);
        return contextModel;
    }

    /**
     * Downgrade to v1: update v1 sync info from the v2 SyncContextModel,
     * then clear v2 enabled flags.
     */
    public static void downgradeToV1() {
        // Runs only when the cached config says sync v2 was enabled last time; otherwise nothing
        // is read or written.
        boolean downgrade = CloudConfigCache.isLastUseV2();
        if (downgrade) {
            // Built outside the try, so anything thrown here reaches the caller instead of being
            // reported; when the library can't load this is a fresh empty model.
            SyncContextModel syncContextModel = SyncUtils.buildContextModel();
            try {
                Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
                if (statistics != null) {
                    statistics.commitRateSuccess("WK", "sync_info_downgrade_rate");
                }
                TraceHelper.logSyncV2("SyncUtils", "last use sync v2, update sync v1 info, id:", 0L);
                // The v1 channel, the A channel and the unit registry are each updated from the
                // model, with null passed when the model itself is null.
                SyncService2.getInstance().updateSyncInfo(syncContextModel != null ? syncContextModel.topics : null);
                SyncService2.getInstance().updateSyncAInfo(syncContextModel != null ? syncContextModel.topics : null);
                SyncManagerRegistry.SyncTopicStoreHolder.instance.updateSyncInfo(syncContextModel != null ? syncContextModel.unitTopics : null);
                // The v2 flags are cleared only after all three updates return; if any of them
                // throws, control jumps to the catch and the flags stay set.
                ConfigStore.getInstance().putBoolean("enabled_last_time_sync_v2", false);
                if (CloudConfigCache.isMultiEnabled()) {
                    ConfigStore.getInstance().putBoolean("enabled_sync_v2_multi", false);
                }
            } catch (Throwable e) {
                // Any Throwable, errors included, is reported with empty code and message and then
                // swallowed.
                WkStatReporter.commitRateFail("sync_info_downgrade_rate", "", "");
            }
        }
    }

    /**
     * Returns a cursor with zero highPts, seq, pts and timestamp, an empty tooLong2Tag and the
     * given topic, for channels that have no cursor yet.
     */
    public static SyncCursor createEmptyTopic(String topic) {
        SyncCursor emptySync = new SyncCursor();
        emptySync.highPts = 0;
        emptySync.seq = 0;
        emptySync.pts = 0;
        emptySync.timestamp = 0;
        emptySync.tooLong2Tag = "";
        emptySync.topic = topic;
        return emptySync;
    }

    public static boolean ensureLibraryLoaded() {
        // After one successful load, every call returns true without touching System.loadLibrary.
        if (soLoaded) return true;
        // Catching Throwable covers UnsatisfiedLinkError from System.loadLibrary; a failed load is
        // retried and reported again on every later call.
        try {
            System.loadLibrary("DtSync");
            soLoaded = true;
            TraceHelper.logSyncV2("SyncUtils", "load so success");
            Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
            if (statistics != null) {
                statistics.commitRateSuccess("WK", "load_rate");
            }
        } catch (Throwable throwable) {
            TraceHelper.logSyncV2("SyncUtils", "load so error,", throwable.getMessage());
            soLoaded = false;
            SyncV2Monitor.reportSyncLoadSdkFail(throwable);
        }
        return soLoaded;
    }

    /** Get the v2 SyncContextModel, or an empty one when the library can't be loaded */
    public static SyncContextModel buildContextModel() {
        SyncContextModel syncContextModel;
        // When the library is unavailable, the fetch is reported as failed with code 8001 and a
        // new empty model is returned.
        if (!SyncUtils.ensureLibraryLoaded()) {
            SyncV2Monitor.reportSyncInfoFetch();
            TraceHelper.logSyncV2("SyncUtils", "load so fail, switch to v1, reset sync info");
            syncContextModel = new SyncContextModel();
        } else {
            SyncManager.setLogHandler(SyncLogLevel.LOG_DEBUG, new SyncLogHandler() {});
            List<String> topics = new ArrayList<String>();
            topics.add("sync");
            topics.add("synca");
            topics.add("syncb");
            topics.add("unitFo");

            // Nothing assigns this afterwards, so toContextModel below always receives null.
            SyncInfoModelList syncInfoModelList = null;
            try {
                // The NullPointerException from initSyncV2 is a RuntimeException, so this catch
                // logs its message and execution continues.
                initSyncV2();
            } catch (Exception e) {
                TraceHelper.logSyncV2("SyncUtils", StringUtils2.concatenate("getStreamSyncContext error,", e.getMessage()));
            }

            Object[] logArgs = new Object[4];
            logArgs[0] = "get v2 SyncInfoModelList:";
            logArgs[1] = syncInfoModelList;
            logArgs[2] = ", SyncContextModel:";
            SyncContextModel model = SyncInfoModelList.toContextModel(syncInfoModelList);
            logArgs[3] = model;

            TraceHelper.logSyncV2("SyncUtils", logArgs);
            // The empty-info count event is committed on every pass through this branch, whatever
            // the model contains.
            SyncV2Monitor.reportEmptySyncInfo();
            syncContextModel = model;
        }
        return syncContextModel;
    }

    /** Always throws a NullPointerException. */
    public static void initSyncV2() {
        throw null;
    }

    public static SyncStreamPreference syncStreamPreference(String streamId) {
        SyncStreamPreference syncStreamPreference = new SyncStreamPreference();
        // A null or empty streamId becomes "", and streamName always ends up equal to streamId.
        if (TextUtils.isEmpty(streamId)) streamId = "";
        syncStreamPreference.streamId = streamId;
        syncStreamPreference.streamName = TextUtils.isEmpty(streamId) ? "" : streamId;
        syncStreamPreference.timeoutPreference = createTimeoutPreference();
        SyncRetryExponential syncRetryExponential = new SyncRetryExponential();
        // One SyncRetryExponential instance is passed as both retry arguments, so the two share
        // it.
        syncStreamPreference.retryPreference = new SyncStreamRetryPreference(syncRetryExponential, syncRetryExponential);
        syncStreamPreference.cachePrefernce = new SyncStreamCachePreference();
        return syncStreamPreference;
    }

    public static SyncStreamTimeoutPreference createTimeoutPreference() {
        SyncStreamTimeoutPreference preference = new SyncStreamTimeoutPreference();
        // Data timeout 20000 and rebase timeout 60000, with RETRY as the dispatch option for both.
        preference.dataTimeout = 20000L;
        preference.rebaseTimeout = 60000L;
        SyncDispatchTimeoutOption syncDispatchTimeoutOption = SyncDispatchTimeoutOption.RETRY;
        preference.dataDispatchOption = syncDispatchTimeoutOption;
        preference.rebaseDispatchOption = syncDispatchTimeoutOption;
        return preference;
    }
}
