/*
 * Holds outgoing messages until they may be polled. enqueue sends responses, the shared empty
 * request, noAuth-tagged messages and whitelisted paths straight to pollingQueue; other requests
 * join it once authorized is true and otherwise wait in noAuthQueue. The lock guards noAuthQueue
 * and the re-check of authorized, while pollingQueue is itself a concurrent queue. The static
 * initializer seeds the whitelist held by RouteTables.
 */
package app.net;

import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

import app.attributes.AttributeKeys;
import app.deviceinfo.StringUtils2;
import app.logging.LwpLog;
import app.logging.StringSets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Pending message pool; until authorized, messages outside the whitelist wait in a separate list.
 */
public final class PendingQueue {
    /**
     * Messages ready for polling
     */
    public final LinkedBlockingQueue pollingQueue = new LinkedBlockingQueue();

    /**
     * auth后才能轮询的消息
     */
    public ArrayList noAuthQueue = new ArrayList();

    public volatile boolean authorized = false;
    public static final Request emptyRequest;
    public final ReentrantLock lock = new ReentrantLock();

    /**
     * Pendable means a request that is not emptyRequest, lacks the noAuth attribute and targets a
     * path outside the whitelist; the final cast treats any such message as a Request.
     */
    public static boolean isPendable(Message2 message) {
        return !((message instanceof Response) || message == emptyRequest || message.contains(AttributeKeys.noAuth) || RouteTables.isWhitelisted((((Request) message).payload)));
    }

    public final void enqueue(Message2  message) {
        if ((message instanceof Response) || message == emptyRequest) {
            pollingQueue.add(message);
        } else if (!this.authorized && isPendable(message)) {
            try {
                this.lock.lock();
                if (this.authorized) {
                    LwpLog.logInfoFormatted("[Pending] concurrent auth put %s %s %s", message.getPayload(), message.getMidString(), message.getTransId() != null ? message.getTransId().toString() : null);
                    pollingQueue.add(message);
                } else {
                    LwpLog.logInfoFormatted("[Pending] put in noAuthWaiting %s %s %s", message.getPayload(), message.getMidString(), message.getTransId() != null ? message.getTransId().toString() : null);
                    noAuthQueue.add(message);
                }
            } finally {
                this.lock.unlock();
            }
        } else {
            LwpLog.logInfoFormatted("[Pending] put in polling %s %s %s", message.getPayload(), message.getMidString(), message.getTransId() != null ? message.getTransId().toString() : null);
            pollingQueue.add(message);
        }

    }

    static {
        emptyRequest = Request.create("");
        HashSet whitelist = RouteTables.whitelistPaths;
        // Seeds the whitelist with handshake paths; RouteTables.init adds the same entries again,
        // which the set absorbs as duplicates.
        StringSets.addEach(whitelist, "/!", "/reg", "/auth", "/subscribe");
        whitelist.add("/r/LwpLog");
    }

    /**
     * A null list leaves the whitelist unchanged.
     */
    public static void addWhitelist(List<String> list) {
        if (list != null) {
            RouteTables.whitelistPaths.addAll(list);
        }
    }

    /**
     * Removes at most the first message with the given mid from each queue; pollingQueue is
     * scanned without the lock, noAuthQueue under it, and any exception is logged instead of
     * thrown.
     */
    public final void removeByMid(String mid) {
        if (StringUtils2.isEmpty(mid)) {
            return;
        }
        try {
            Iterator it = this.pollingQueue.iterator();

            Message2 message;

            while(it.hasNext()) {
                message = (Message2)it.next();
                if (mid.equals(message.getMidString())) {
                    it.remove();
                    break;
                }
            }
            try {
                this.lock.lock();
                it = this.noAuthQueue.iterator();

                while(it.hasNext()) {
                    message = (Message2) it.next();
                    if (mid.equals(message.getMidString())) {
                        it.remove();
                        break;
                    }
                }
            } finally {
                this.lock.unlock();
            }
        } catch (Exception e) {
            LwpLog.logInfoFormatted("[Pending] remove message %s fail", mid);
        }
    }

    /**
     * Tries both queues even after a hit in the first, returning true if either one held the
     * message.
     */
    public final boolean remove( Message2 message) {
        boolean result = this.pollingQueue.remove(message);
        try {
            this.lock.lock();
            if (this.noAuthQueue.remove(message)) {
                result = true;
            }
        } finally {
            this.lock.unlock();
        }
        return result;
    }
}
