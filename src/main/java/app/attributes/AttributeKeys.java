/*
 * Declares the shared attribute keys as implicit public static final fields, each typed with the
 * value it stores in an AttributeMap. The fields are initialized in source order when the
 * interface is first initialized, and the static helpers run at that moment. Every helper
 * constructs extra keys and keeps only the last one. Each construction runs AttributeKey2's
 * registry name check, so a name already in the registry makes initialization of the whole
 * interface fail.
 */
package app.attributes;

import app.scheduler.TaskExecutor;
import com.selrovel.protocol.android.lwp.Connection;

public interface AttributeKeys {

    AttributeKey2<Connection> sendBy = new AttributeKey2<Connection>("sendBy");
    AttributeKey2<Boolean> slaver = new AttributeKey2<Boolean>("slaver");

    /**
     * Assigned from a helper rather than a direct constructor, so the keys built inside
     * createRemote are constructed right after slaver and before remote.
     */
    AttributeKey2<Boolean> remote = createRemote();

    // the helpers below also create keys that are not kept in fields
    static AttributeKey2<Boolean> createRemote() {
        // The result is discarded; only the constructor's name check runs for this name.
        new AttributeKey2<Integer>("connection-type");
        new AttributeKey2<Boolean>("pre-slaver");
        return new AttributeKey2<Boolean>("remote");
    }

    AttributeKey2<Boolean> wifiOnly = createWifiOnly();

    static AttributeKey2<Boolean> createWifiOnly() {
        // Like the other helpers, builds a throwaway key before the one it returns, so heart-beat
        // is checked just before wifi-only.
        new AttributeKey2<TaskExecutor.Task>("heart-beat");
        return new AttributeKey2<Boolean>("wifi-only");
    }

    AttributeKey2<Boolean> retry = new AttributeKey2<Boolean>("retry");
    AttributeKey2<Boolean> encode = new AttributeKey2<Boolean>("encode");
    AttributeKey2<Boolean> zip = new AttributeKey2<Boolean>("zip");
    AttributeKey2<Boolean> skipZip = new AttributeKey2<Boolean>("skip-zip");

    /**
     * This key and backupTaskTimeout hold TaskExecutor.Task values rather than flags.
     */
    AttributeKey2<TaskExecutor.Task> taskTimeout = createTaskTimeout();

    static AttributeKey2<TaskExecutor.Task> createTaskTimeout() {
        // Builds conn-read and conn-write in that order, both discarded, before the returned
        // task-timeout key.
        new AttributeKey2<TaskExecutor.Task>("conn-read");
        new AttributeKey2<TaskExecutor.Task>("conn-write");
        return new AttributeKey2<TaskExecutor.Task>("task-timeout");
    }

    /**
     * Integer keys such as the size keys are read through AttributeMap.getInt, which returns 0
     * when the key is absent or its value is null.
     */
    AttributeKey2<Integer> headerSize = new AttributeKey2<Integer>("header-size");
    AttributeKey2<Integer> bodySize = new AttributeKey2<Integer>("body-size");
    AttributeKey2<Integer> http2lwpHeaderSize = new AttributeKey2<Integer>("http2lwp-header-size");
    AttributeKey2<String> superHeader = new AttributeKey2<String>("super-header");
    AttributeKey2<Integer> superHeaderSize = new AttributeKey2<Integer>("super-header-size");
    AttributeKey2<Boolean> noAuth = new AttributeKey2<Boolean>("no-auth");
    AttributeKey2<Boolean> noAck = createNoAck();

    static AttributeKey2<Boolean> createNoAck() {
        // The connect-type key is discarded; it is distinct from the connection-type name built in
        // createRemote.
        new AttributeKey2<Boolean>("connect-type");
        return new AttributeKey2<Boolean>("no-ack");
    }
    
    AttributeKey2<Boolean> abandonNetworkFailed = new AttributeKey2<Boolean>("abandon-network-failed");
    AttributeKey2<String> reqBizName = new AttributeKey2<String>("req-biz-name");
    AttributeKey2<Boolean> fromLocal = new AttributeKey2<Boolean>("from-local");
    
    AttributeKey2<String> background = new AttributeKey2<String>("background");
    AttributeKey2<Boolean> backupRequest = new AttributeKey2<Boolean>("backup-request");
    AttributeKey2<TaskExecutor.Task> backupTaskTimeout = new AttributeKey2<TaskExecutor.Task>("backup-task-timeout");

    /**
     * Long keys hold time values; serverPendingTime's helper constructs client-send-time first.
     */
    AttributeKey2<Long> clientRecvTime = new AttributeKey2<Long>("client-recv-time");
    AttributeKey2<Long> serverPendingTime = createServerPendingTime();

    static AttributeKey2<Long> createServerPendingTime() {
        new AttributeKey2<Long>("client-send-time");
        return new AttributeKey2<Long>("server-pending-time");
    }

    AttributeKey2<Long> serverSendTime = new AttributeKey2<Long>("server-send-time");

    AttributeKey2<String> sessionId = createSessionId();

    static AttributeKey2<String> createSessionId() {
        new AttributeKey2<TaskExecutor.Task>("req-timeout");
        return new AttributeKey2<String>("session-id");
    }

    /**
     * The helper constructs launch-flag first and returns the call-stack key.
     */
    AttributeKey2<StackTraceElement[]> callStack = createCallStack();

    static AttributeKey2<StackTraceElement[]> createCallStack() {
        new AttributeKey2<Boolean>("launch-flag");
        return new AttributeKey2<StackTraceElement[]>("call-stack");
    }

    AttributeKey2<Boolean> longRt = new AttributeKey2<Boolean>("long-rt");
    AttributeKey2<Integer> backupHeaderSize = new AttributeKey2<Integer>("backup-header-size");
    AttributeKey2<String> bizTag = new AttributeKey2<String>("biz-tag");
    AttributeKey2<Integer> sendCount = new AttributeKey2<Integer>("send-count");
    AttributeKey2<String> traceId = new AttributeKey2<String>("trace-id");
    AttributeKey2<String> statsTag = new AttributeKey2<String>("stats-tag");
    AttributeKey2<Boolean> ackOnly = new AttributeKey2<Boolean>("ack-only");
}
