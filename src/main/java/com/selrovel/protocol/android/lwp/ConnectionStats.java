/*
 * Collects phase timings for one connection attempt and runs checks when it ends. Callers start
 * each PhaseTimer through start() and set its endTime directly. report closes the total timer
 * once, checks whether the host resolves to an IPv6 address, and compares the detected IP stack
 * with stackType, logging any mismatch.
 */
package com.selrovel.protocol.android.lwp;

import android.os.SystemClock;
import android.text.TextUtils;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import app.deviceinfo.StringUtils2;
import app.logging.LwpLog;
import net.peldefen.IpStackDetector;

public final class ConnectionStats {
    public final class PhaseTimer {
        public final String name;
        public long startTime;
        public long endTime;

        public PhaseTimer(String name) {
            this.name = name;
        }

        public final void start() {
            startTime = SystemClock.elapsedRealtime();
        }

        /**
         * Returns 0 until both ends are recorded; e.g. start 1000 and end 1350 gives 350.
         */
        public final long elapsed() {
            if (startTime == 0 || endTime == 0) {
                return 0;
            }
            return endTime - startTime;
        }

        @Override
        public final String toString() {
            return String.format("%s=%s", name, elapsed());
        }
    }

    public final PhaseTimer totalTimer = new PhaseTimer("total");
    public final PhaseTimer socketTimer = new PhaseTimer("socket");
    public final PhaseTimer wtlsTimer = new PhaseTimer("wtls");
    public final PhaseTimer registerTimer = new PhaseTimer("register");
    public final PhaseTimer pingTimer = new PhaseTimer("ping");
    public final PhaseTimer buildTimer = new PhaseTimer("build");
    public volatile boolean reportEnabled = true;
    public boolean foreground;
    public int stackType;
    public String host;
    public int mode;

    public ConnectionStats(boolean foreground) {
        this.mode = -1;
        if (foreground) {
            this.mode = 40961;
        }
    }

    public ConnectionStats(int mode) {
        this.mode = mode;
    }

    /**
     * Synchronized and guarded by totalTimer.endTime, so only the first call stamps the end and
     * runs the checks; later calls only overwrite foreground.
     */
    public final synchronized void report(boolean foreground) {
        this.foreground = foreground;

        if (totalTimer.endTime == 0) {
            totalTimer.endTime = SystemClock.elapsedRealtime();

            if (reportEnabled) {
                if (!this.foreground) {
                    if (mode == 40996) {
                        long socketEnd = socketTimer.endTime;
                    } else if (socketTimer.endTime != 0) {
                        long wtlsEnd = wtlsTimer.endTime;
                    }
                }

                boolean v6 = false;
                if (!TextUtils.isEmpty(host)) {
                    try {
                        // A literal address is parsed in place, but for a hostname InetAddress may
                        // do a DNS lookup on the calling thread; any failure leaves v6 false.
                        v6 = InetAddress.getByName(host) instanceof Inet6Address;
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }

                try {
                    int type = IpStackDetector.detectIpType();
                    // stackType must be set before report runs; if it is unset, the default 0 is
                    // compared as is.
                    if (type != this.stackType) {
                        LwpLog.logError(StringUtils2.concatenate("stack type is diff ", type, ",", this.stackType));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                long alink = totalTimer.elapsed();
                // Time from the start of the whole attempt to the start of the socket phase, e.g.
                // total start 1000 and socket start 1040 gives 40; it is 0 if the socket phase
                // never started.
                long alink0 = socketTimer.startTime != 0 ?
                        socketTimer.startTime - totalTimer.startTime : 0;

                long tls = wtlsTimer.elapsed();
                long ping = pingTimer.elapsed();
                long reg = registerTimer.elapsed();
            }
        }
    }


}
