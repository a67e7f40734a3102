/*
 * Keeps short in-memory histories of upload, download and round-trip-time events, each stamped
 * with server time, in a lazily created singleton. Every writer is synchronized on the instance
 * and does nothing unless LwpFeatureConfig reports the LWP state feature as enabled. The lists
 * hold the newest entry first: the RTT list keeps the latest three samples, and the upload and
 * download lists drop entries older than ten seconds on each insert. Each list is created on first
 * use, so it stays null until something is recorded.
 */
package app.logging;

import android.text.TextUtils;

import java.util.ArrayList;

import app.headers.ServerTime;
import app.lwp.support.LwpFeatureConfig;

public final class StatsRecorder {
    /**
     * volatile is required by the double-checked locking in getInstance, so that other threads
     * never see a partly built instance.
     */
    public static volatile StatsRecorder instance;
    public ArrayList uploadStats;
    public ArrayList downloadStats;
    public ArrayList rttStats;

    public static StatsRecorder getInstance() {
        if (instance == null) {
            synchronized (StatsRecorder.class) {
                if (instance == null) {
                    instance = new StatsRecorder();
                }
            }
        }
        return instance;
    }

    public static class TimedStat {
        public long timestamp;
    }

    public static final class RttStat extends TimedStat {
        public long rttMillis;

        @Override
        public String toString() {
            return "RTTStat{rtt=" + rttMillis + '}';
        }
    }

    public static final class UploadStat extends TimedStat {
        public String uploadId;
        public long fileLength;

        @Override
        public String toString() {
            return "UploadStat{upId='" + uploadId + '\'' + ", fileLen=" + fileLength + '}';
        }
    }

    public static final class DownloadStat extends TimedStat {
        public String messageId;

        @Override
        public String toString() {
            return "DownloadStat{" +
                    "mid='" + messageId + '\'' +
                    '}';
        }
    }

    /**
     * Both recordUploadStat variants only swap their arguments into addUploadStat's order.
     */
    public synchronized void recordUploadStat(long fileLen, String messageId) {
        addUploadStat(messageId, fileLen);
    }

    public synchronized void recordUploadStatAlt(long fileLen, String messageId) {
        addUploadStat(messageId, fileLen);
    }

    public synchronized void addRttStat(long rtt) {
        // Negative RTT values are dropped.
        if (rtt < 0 || !LwpFeatureConfig.isLwpStateEnabled()) {
            return;
        }

        RttStat rttStat = new RttStat();
        rttStat.rttMillis = rtt;
        rttStat.timestamp = ServerTime.getServerTime();
        if (rttStats == null) {
            rttStats = new ArrayList();
        }
        int size = rttStats.size();
        int max = 3;
        // keep only the latest entries
        if (size >= max) {
            rttStats.remove(size - 1);
        }
        rttStats.add(0, rttStat);
    }

    public synchronized void addUploadStat(String messageId, long fileLen) {
        if (!TextUtils.isEmpty(messageId) && LwpFeatureConfig.isLwpStateEnabled()) {
            UploadStat uploadStat = new UploadStat();
            uploadStat.uploadId = messageId;
            uploadStat.fileLength = fileLen;
            uploadStat.timestamp = ServerTime.getServerTime();
            if (uploadStats == null) {
                uploadStats = new ArrayList();
            }
            // The newest entry is at index 0, so scanning from the end goes oldest first and stops
            // at the first entry within 10000 ms. Example: with now 25000 and stamps [25000,
            // 20000, 14000, 12000], 12000 and 14000 are removed and the scan stops at 20000. Null
            // entries are skipped.
            uploadStats.add(0, uploadStat);
            if (uploadStats != null && !uploadStats.isEmpty()) {
                long now = ServerTime.getServerTime();
                // drop entries older than 10 seconds, oldest first
                for (int index = uploadStats.size() - 1; index >= 0; --index) {
                    TimedStat stat = (TimedStat) uploadStats.get(index);
                    if (stat != null) {
                        if (Math.abs(now - stat.timestamp) < 10000L) {
                            break;
                        }
                        uploadStats.remove(index);
                    }
                }
            }
        }
    }

    public synchronized void addDownloadStat(String messageId) {
        if (!TextUtils.isEmpty(messageId) && LwpFeatureConfig.isLwpStateEnabled()) {
            DownloadStat downloadStat = new DownloadStat();
            downloadStat.messageId = messageId;
            downloadStat.timestamp = ServerTime.getServerTime();
            if (downloadStats == null) {
                downloadStats = new ArrayList();
            }
            // The pruning below works like the upload list: newest first, with entries of 10
            // seconds or more removed from the end.
            downloadStats.add(0, downloadStat);
            if (downloadStats != null && !downloadStats.isEmpty()) {
                long now = ServerTime.getServerTime();
                for (int index = downloadStats.size() - 1; index >= 0; --index) {
                    TimedStat stat = (TimedStat) downloadStats.get(index);
                    if (stat != null) {
                        if (Math.abs(now - stat.timestamp) < 10000L) {
                            break;
                        }
                        downloadStats.remove(index);
                    }
                }
            }
        }
    }

}
