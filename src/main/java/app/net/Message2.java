/*
 * Carries a payload line, headers that map each name to a list of values, an optional body and two
 * ids. Header values sit in CopyOnWriteArrayLists inside a ConcurrentHashMap, so single header
 * calls need no outside locking. The mid and transId are either set directly or parsed on first
 * request from the "mid" and "trans-id" headers and then cached, with the synchronized accessors
 * keeping that step atomic per instance.
 */
package app.net;

import android.text.TextUtils;

import app.attributes.AttributeMap;
import connection.ResponseCallback;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Message with a payload line and multi-valued headers.
 */
public class Message2<T, R> extends AttributeMap {
    public T payload;
    public AbstractMap headers;
    public byte[] body;
    public SequenceId mid;
    public TransId transId;
    public ResponseCallback<R> handler;

    public Message2(T payload) {
        this(payload, (SequenceId)null);
    }

    public Message2(T payload, SequenceId mid) {
        this.payload = payload;
        this.headers = new ConcurrentHashMap();
        this.mid = mid;
    }

    public final T getPayload() {
        return this.payload;
    }

    /**
     * Replaces every earlier value for the key with one value; an empty or null key is ignored,
     * while an empty value is still stored.
     */
    public final void setHeader(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }

        List values = new CopyOnWriteArrayList();
        values.add(value);
        headers.put(key, values);
    }

    /**
     * Appends to the key's value list, creating it on first use; unlike setHeader, empty values
     * are dropped.
     */
    public final void addHeader(String key, String value) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }

        List headerVals;
        synchronized (this) {
            headerVals = (List)headers.get(key);
            if (headerVals == null) {
                headerVals = new CopyOnWriteArrayList();
                headers.put(key, headerVals);
            }
        }
        headerVals.add(value);
    }

    /**
     * Returns only the first stored value, or null when the key is empty, absent or has no values.
     */
    public final String getHeader(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }

        List<String> vals = (List)headers.get(key);
        if (vals != null && !vals.isEmpty()) {
            return vals.get(0);
        }
        return null;
    }

    /**
     * Returns the stored list itself, so later adds show through it; an empty or missing key gives
     * an immutable empty list.
     */
    public final List<String> getHeaders(String key) {
        List vals;
        if (TextUtils.isEmpty(key)) {
            return Collections.emptyList();
        }
        vals = (List)headers.get(key);
        if (vals == null) {
            vals = Collections.emptyList();
        }
        return vals;
    }

    public boolean hasHeader(String key) {
        return TextUtils.isEmpty(key) ? false : headers.containsKey(key);
    }

    /**
     * Hands out the backing map, not a copy.
     */
    public final Map<String, List<String>> getHeaderMap() {
        return this.headers;
    }

    public final synchronized void setMid(SequenceId mid) {
        this.mid = mid;
    }

    public String getMidString() {
        return getMid() == null ? null : getMid().toString();
    }

    /**
     * Extracts request/response mid from header value. Null will be returned if no
     * value found.
     *
     * @return
     */
    public final synchronized SequenceId getMid() {
        // A header such as "a1b2 7" becomes prefix a1b2 and sequence 7 and is cached, so later
        // header changes no longer alter the result.
        if (mid == null) {
            String val = this.getHeader("mid");
            if (val != null) {
                String[] tokens = val.split(" ");
                mid = new SequenceId(tokens[0], Integer.valueOf(tokens[1]));
            }
        }
        return mid;
    }

    public final synchronized void setTransId(TransId transId) {
        this.transId = transId;
    }

    /**
     * Extracts request/response transId from header value. Null will be returned if no
     * value found or the value has fewer than two parts.
     * @return
     */
    public final synchronized TransId getTransId() {
        if (transId == null) {
            String data = this.getHeader("trans-id");
            if (data != null) {
                String[] tokens = data.split(" ");
                // With fewer than two tokens transId stays null, so the header is parsed again on
                // every later call.
                if (tokens.length >= 2) {
                    transId = new TransId(tokens[0], Integer.valueOf(tokens[1]));
                }
            }
        }
        return transId;
    }

    public byte[] getBody() {
        return body;
    }

    /**
     * Writes the payload line, then one key:value line per stored value, e.g. payload GET with
     * mid=[x 1] gives "GET\nmid:x 1\n".
     */
    public final String dump() {
        StringBuilder buf = new StringBuilder();
        buf.append(payload).append("\n");
        Set<Map.Entry> entries = this.headers.entrySet();

        for (Map.Entry entry : entries) {
            for (String value : (List<String>) entry.getValue()) {
                buf.append((String)entry.getKey()).append(":").append(value).append('\n');
            }
        }

        return buf.toString();
    }
}
