/*
 * Hands out thread proxies set up for one kind of request work, each placed in a named group with
 * its own concurrency limit, priority and launch type. Every method gets a proxy from
 * Doraemon.getArtifact("THREAD"), configures it and returns it for the caller to run work on.
 * Group limits are computed once, from the core count and the process bitness, when the class
 * loads. Only the big image limit also reads a shared flag, which vMShortage sets at runtime.
 */
package com.alibaba.doraemon.impl.request;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.Priority;
import com.alibaba.doraemon.impl.threadpool.ThreadLaunchFriendlyType;
import com.alibaba.doraemon.threadpool.Thread;
import com.alibaba.doraemon.utils.CPUUtil;

import app.util.ArchDetector;

import java.util.concurrent.atomic.AtomicBoolean;

public class RequestThreadFactory {
    //核数减 2，最少为 2
    private static final int CONCURRENT_MAX_COUNT = (CPUUtil.getNumCores() - 2) > 2 ? (CPUUtil.getNumCores() - 2) : 2;
    /**
     * Shared by the download, http download, resume and prepare groups, so each of those allows
     * one task at a time.
     */
    private static final int CONCURRENT_DOWNLOAD_COUNT = 1;
    /**
     * Lowered by one while sVMShortage is set, giving 3 on 64-bit or 2 otherwise.
     */
    private static final int CONCURRENT_BIG_IMG_COUNT = ArchDetector.detect64Bit() ? 4 : 3;
    /**
     * 2 on 64-bit processes, 1 otherwise.
     */
    private static final int CONCURRENT_SUPER_BIG_IMG_COUNT = !ArchDetector.detect64Bit() ? 1 : 2;
    private static final int DELIVER_THREAD_COUNT = CONCURRENT_MAX_COUNT;
    /**
     * Atomic so a value written by vMShortage is seen by any thread calling getBigImgThread, with
     * no lock.
     */
    private static AtomicBoolean sVMShortage = new AtomicBoolean(false);

    public static Thread getBigImgThread(Priority priority) {
        Thread threadProxy = (Thread) Doraemon.getArtifact("THREAD");
        threadProxy.setPriority(priority);
        threadProxy.addThread2Group("request_big_img_group");
        // The flag is read when this proxy is configured, so changing it affects only proxies
        // obtained afterward.
        threadProxy.setGroupConcurrents(
                sVMShortage.get() ? CONCURRENT_BIG_IMG_COUNT - 1 : CONCURRENT_BIG_IMG_COUNT);
        // All image groups (normal, big and super big) enable the group cancel option and use
        // launch type NONE, unlike the deliver, file and run groups.
        threadProxy.setGroupCancelOpt(true);
        threadProxy.setLaunchFriendlyType(ThreadLaunchFriendlyType.NONE);
        return threadProxy;
    }

    public static Thread getDeliverThread(Priority priority) {
        Thread threadProxy = (Thread) Doraemon.getArtifact("THREAD");
        threadProxy.addThread2Group("request_deliver_group");
        threadProxy.setPriority(priority);
        threadProxy.setGroupConcurrents(DELIVER_THREAD_COUNT);
        // Delivery uses the same limit as the run group, CONCURRENT_MAX_COUNT, with the
        // application-friendly launch type.
        threadProxy.setLaunchFriendlyType(ThreadLaunchFriendlyType.APPLICATION_FRIENDLY);
        return threadProxy;
    }

    /**
     * Unlike the run and file groups, no launch type is set here, so the proxy keeps whatever the
     * artifact came with.
     */
    public static Thread getHttpRequestThread(Priority priority) {
        Thread threadProxy = (Thread) Doraemon.getArtifact("THREAD");
        threadProxy.setPriority(priority);
        threadProxy.addThread2Group("request_http_run_group");
        threadProxy.setGroupConcurrents(CONCURRENT_MAX_COUNT);
        return threadProxy;
    }

    public static Thread getHugeDownloadThread(Priority priority) {
        Thread threadProxy = (Thread) Doraemon.getArtifact("THREAD");
        threadProxy.setPriority(priority);
        threadProxy.addThread2Group("request_download_group");
        threadProxy.setGroupConcurrents(CONCURRENT_DOWNLOAD_COUNT);
        return threadProxy;
    }

    public static Thread getHugeHttpDownloadThread(Priority priority) {
        Thread threadProxy = (Thread) Doraemon.getArtifact("THREAD");
        threadProxy.setPriority(priority);
        threadProxy.addThread2Group("request_http_download_group");
        threadProxy.setGroupConcurrents(CONCURRENT_DOWNLOAD_COUNT);
        return threadProxy;
    }

    public static Thread getImgThread(Priority priority) {
        Thread threadProxy = (Thread) Doraemon.getArtifact("THREAD");
        threadProxy.setPriority(priority);
        threadProxy.addThread2Group("request_img_group");
        // One below the maximum, e.g. 5 with 8 cores, but only 1 when the maximum is 2.
        threadProxy.setGroupConcurrents(CONCURRENT_MAX_COUNT - 1);
        threadProxy.setGroupCancelOpt(true);
        threadProxy.setLaunchFriendlyType(ThreadLaunchFriendlyType.NONE);
        return threadProxy;
    }


    private static Thread getRequestFileThread(Priority priority) {
        Thread threadProxy = (Thread) Doraemon.getArtifact("THREAD");
        threadProxy.setPriority(priority);
        threadProxy.addThread2Group("request_file_group");
        threadProxy.setGroupConcurrents(CONCURRENT_MAX_COUNT);
        threadProxy.setLaunchFriendlyType(ThreadLaunchFriendlyType.APPLICATION_FRIENDLY);
        return threadProxy;
    }

    private static Thread getRequestThread(Priority priority) {
        Thread threadProxy = (Thread) Doraemon.getArtifact("THREAD");
        threadProxy.setPriority(priority);
        threadProxy.addThread2Group("request_run_group");
        threadProxy.setGroupConcurrents(CONCURRENT_MAX_COUNT);
        threadProxy.setLaunchFriendlyType(ThreadLaunchFriendlyType.APPLICATION_FRIENDLY);
        return threadProxy;
    }

    public static Thread getRequestThread(String url, Priority priority) {
        if (url != null && (url.startsWith("file://")
                || url.startsWith("/")
                || url.startsWith("cache:"))) {
            return getRequestFileThread(priority);
        }
        return getRequestThread(priority);
    }

    public static Thread getResumeRequestThread(Priority priority) {
        Thread threadProxy = (Thread) Doraemon.getArtifact("THREAD");
        threadProxy.setPriority(priority);
        threadProxy.addThread2Group("request_resume_group");
        threadProxy.setGroupConcurrents(CONCURRENT_DOWNLOAD_COUNT);
        threadProxy.setLaunchFriendlyType(ThreadLaunchFriendlyType.NONE);
        return threadProxy;
    }

    public static Thread getSuperImgThread(Priority priority) {
        Thread threadProxy = (Thread) Doraemon.getArtifact("THREAD");
        threadProxy.setPriority(priority);
        threadProxy.addThread2Group("request_super_big_img_group");
        threadProxy.setGroupConcurrents(CONCURRENT_SUPER_BIG_IMG_COUNT);
        threadProxy.setGroupCancelOpt(true);
        threadProxy.setLaunchFriendlyType(ThreadLaunchFriendlyType.NONE);
        return threadProxy;
    }

    public static Thread getThreadSafeThread(Priority priority) {
        Thread threadProxy = (Thread) Doraemon.getArtifact("THREAD");
        threadProxy.addThread2Group("request_prepare_group");
        threadProxy.setPriority(priority);
        threadProxy.setGroupConcurrents(CONCURRENT_DOWNLOAD_COUNT);
        return threadProxy;
    }

    /**
     * Sets the shared flag read by getBigImgThread; while it is true, the big image group limit is
     * one lower.
     */
    public static void vMShortage(boolean vMShortage) {
        sVMShortage.set(vMShortage);
    }
}
