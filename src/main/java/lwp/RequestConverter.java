/*
 * Translates app Message2 objects into Gaea request structures for the native layer. toGaeaRequest
 * copies target, message id, timeout, headers and body from a Request, assigning a new SequenceId
 * when the message has none, and attaches the full attribute map from buildAttributes. Each build
 * method reads one typed slot and falls back to false or an empty string when the slot is absent
 * or holds null; noAck and noAuth instead fall back to RouteTables lookups on the request payload.
 * toMessageId converts a sequence id for the cancel path in LwpConnection.
 */
package lwp;

import android.text.TextUtils;

import app.attributes.AttributeKeys;
import app.attributes.Slot;
import app.lwp.support.LwpFeatureConfig;
import app.net.Message2;
import app.net.RouteTables;
import app.net.SequenceId;

import com.dingtalk.gaea.jni.AttributeKey;
import com.dingtalk.gaea.jni.AttributeValue;
import com.dingtalk.gaea.jni.AttributeValueType;
import com.dingtalk.gaea.jni.GaeaMessageId;
import com.dingtalk.gaea.jni.GaeaRequest;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RequestConverter {
    /**
     * True only when the message is a Request, the V2 backup flag is on, the backupRequest
     * attribute is true and the uri is in the backup server config. Example: a backup-mode send
     * sets backupRequest, yet with the V2 flag off the attribute still goes out false.
     */
    public static AttributeValue buildBackupAttr(Message2 message) {
        boolean isBackup = false;
        AttributeValue value = new AttributeValue();
        value.type = AttributeValueType.BOOL_TYPE;
        if (message instanceof Request) {
            Request request = (Request) message;
            if (request != null) {
                String target = request.payload;
                if (LwpFeatureConfig.isBackupRequestV2Enabled()
                        && request.getBoolean(AttributeKeys.backupRequest)
                        && LwpFeatureConfig.isInBackupSvrConfig(target)) {
                    isBackup = true;
                }
            }
        }
        value.valueBool = isBackup;
        return value;
    }

    /**
     * Null in gives null out; otherwise prefix and sequence are carried over exactly as
     * toGaeaRequest does for a request's own id.
     */
    public static GaeaMessageId toMessageId(SequenceId seqId) {
        if (seqId == null) {
            return null;
        }
        return new GaeaMessageId(seqId.getPrefix(), seqId.getSequence());
    }

    /**
     * Returns null for anything but a Request. The message itself is changed when it lacks a mid,
     * so afterwards the message and the Gaea request carry the same id.
     */
    public static GaeaRequest toGaeaRequest(Message2 message) {
        GaeaRequest request = null;
        if (message instanceof Request) {
            request = new GaeaRequest();
            Request selrovelRequest = (Request) message;
            request.startLine = selrovelRequest.getTarget();
            if (message.getMid() == null) {
                message.setMid(SequenceId.create());
            }
            SequenceId seqId = message.getMid();
            request.messageId = new GaeaMessageId(seqId.getPrefix(), seqId.getSequence());
            request.timeout = selrovelRequest.getTimeout();
            if (message.getHeaderMap() != null) {
                // hasZip follows only the exact header value true; the ATTR_ZIP attribute is taken
                // separately from the zip slot, so the two can differ.
                if ("true".equals(message.getHeader("zip"))) {
                    request.hasZip = true;
                }
                Map<String, List<String>> headers = message.getHeaderMap();
                // Each value list is copied into a new ArrayList so the request does not share
                // lists with the message; entries with null or empty keys are dropped.
                request.headers = new HashMap();
                for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                    String key = header.getKey();
                    if (TextUtils.isEmpty(key)) {
                        continue;
                    }
                    List<String> values = header.getValue();
                    request.headers.put(key, new ArrayList(values));
                }
            }
            request.attributes = buildAttributes(message);
            request.payload = message.getBody();
        }
        return request;
    }

    /**
     * String attribute holding the background slot's value, or an empty string when the slot is
     * missing or null.
     */
    public static AttributeValue buildBgAttr(Message2 message) {
        AttributeValue value = new AttributeValue();
        value.type = AttributeValueType.STRING_TYPE;

        String valueString = "";
        if (message.contains(AttributeKeys.background)) {
            Slot<String> slot = message.slotFor(AttributeKeys.background);
            if (slot.get() != null) {
                valueString = slot.get();
            }
        }
        value.valueString = valueString;
        return value;
    }

    /**
     * Same rule as the background attribute, read from the reqBizName slot.
     */
    public static AttributeValue buildBizNameAttr(Message2 message) {
        AttributeValue value = new AttributeValue();
        value.type = AttributeValueType.STRING_TYPE;

        String valueString = "";
        if (message.contains(AttributeKeys.reqBizName)) {
            Slot<String> slot = message.slotFor(AttributeKeys.reqBizName);
            if (slot.get() != null) {
                valueString = slot.get();
            }
        }
        value.valueString = valueString;
        return value;
    }

    /**
     * False unless the longRt slot is present and holds true.
     */
    public static AttributeValue buildLongRtAttr(Message2 message) {
        AttributeValue value = new AttributeValue();
        value.type = AttributeValueType.BOOL_TYPE;

        boolean valueBool = false;
        if (message.contains(AttributeKeys.longRt)) {
            Slot<Boolean> slot = message.slotFor(AttributeKeys.longRt);
            if (slot.get() != null) {
                valueBool = slot.get();
            }
        }

        value.valueBool = valueBool;

        return value;
    }

    /**
     * Always fills all ten keys, so the native side gets a typed value for every attribute even
     * when the message set none.
     */
    public static HashMap<AttributeKey, AttributeValue> buildAttributes(Message2 message) {
        HashMap<AttributeKey, AttributeValue> attrs = new HashMap();
        attrs.put(AttributeKey.ATTR_RETRY, buildRetryAttr(message));
        attrs.put(AttributeKey.ATTR_NO_AUTH, buildNoAuthAttr(message));
        attrs.put(AttributeKey.ATTR_BACKUP_REQ, buildBackupAttr(message));
        attrs.put(AttributeKey.ATTR_ABANDON_NET_FAIL, buildAbandonAttr(message));
        attrs.put(AttributeKey.ATTR_ZIP, buildZipAttr(message));
        attrs.put(AttributeKey.ATTR_SKIP_ZIP, buildSkipZipAttr(message));
        attrs.put(AttributeKey.ATTR_BIZ_NAME, buildBizNameAttr(message));
        attrs.put(AttributeKey.ATTR_BG, buildBgAttr(message));
        attrs.put(AttributeKey.ATTR_NO_ACK, buildNoAckAttr(message));
        attrs.put(AttributeKey.ATTR_LONG_RT, buildLongRtAttr(message));
        return attrs;
    }

    /**
     * False unless the abandonNetworkFailed slot is present and holds true.
     */
    public static AttributeValue buildAbandonAttr(Message2 message) {
        AttributeValue value = new AttributeValue();
        value.type = AttributeValueType.BOOL_TYPE;

        boolean valueBool = false;
        if (message.contains(AttributeKeys.abandonNetworkFailed)) {
            Slot<Boolean> slot = message.slotFor(AttributeKeys.abandonNetworkFailed);
            if (slot.get() != null) {
                valueBool = slot.get();
            }
        }
        value.valueBool = valueBool;
        return value;
    }

    /**
     * A present noAck slot decides alone, and a null value there means false. Without the slot,
     * responses get false and other messages are cast to Request and get true when
     * RouteTables.hasAlias matches their payload.
     */
    public static AttributeValue buildNoAckAttr(Message2 message) {
        AttributeValue value = new AttributeValue();
        value.type = AttributeValueType.BOOL_TYPE;

        boolean valueBool = false;
        if (message.contains(AttributeKeys.noAck)) {
            Slot<Boolean> slot = message.slotFor(AttributeKeys.noAck);
            if (slot.get() != null) {
                valueBool = slot.get();
            }
        } else {
            if (message instanceof Response) {
                valueBool = false;
            } else {
                valueBool = RouteTables.hasAlias(((Request) message).getPayload());
            }
        }
        value.valueBool = valueBool;
        return value;
    }

    /**
     * Without a noAuth slot, responses are always no-auth and requests are when RouteTables
     * whitelists their payload. Example: whitelisted request with no slot gives true; the same
     * request with the slot set to false gives false.
     */
    public static AttributeValue buildNoAuthAttr(Message2 message) {
        AttributeValue value = new AttributeValue();
        value.type = AttributeValueType.BOOL_TYPE;

        boolean valueBool = false;
        if (message.contains(AttributeKeys.noAuth)) {
            Slot<Boolean> slot = message.slotFor(AttributeKeys.noAuth);
            if (slot.get() != null) {
                valueBool = slot.get();
            }
        } else {
            boolean topicDepend = (message instanceof Response) ?
                    false :
                    RouteTables.isWhitelisted(((Request) message).getPayload());

            boolean isResponse = (message instanceof Response);
            valueBool = isResponse || topicDepend;
        }
        value.valueBool = valueBool;

        return value;
    }

    /**
     * False unless the retry slot is present and holds true.
     */
    public static AttributeValue buildRetryAttr(Message2 message) {
        AttributeValue value = new AttributeValue();
        value.type = AttributeValueType.BOOL_TYPE;

        boolean valueBool = false;
        if (message.contains(AttributeKeys.retry)) {
            Slot<Boolean> slot = message.slotFor(AttributeKeys.retry);
            if (slot.get() != null) {
                valueBool = slot.get();
            }
        }
        value.valueBool = valueBool;
        return value;
    }

    /**
     * False unless the skipZip slot is present and holds true.
     */
    public static AttributeValue buildSkipZipAttr(Message2 message) {
        AttributeValue value = new AttributeValue();
        value.type = AttributeValueType.BOOL_TYPE;

        boolean valueBool = false;
        if (message.contains(AttributeKeys.skipZip)) {
            Slot<Boolean> slot = message.slotFor(AttributeKeys.skipZip);
            if (slot.get() != null) {
                valueBool = slot.get();
            }
        }
        value.valueBool = valueBool;
        return value;
    }

    /**
     * False unless the zip slot is present and holds true; independent of the zip header that sets
     * hasZip.
     */
    public static AttributeValue buildZipAttr(Message2 message) {
        AttributeValue value = new AttributeValue();
        value.type = AttributeValueType.BOOL_TYPE;

        boolean valueBool = false;
        if (message.contains(AttributeKeys.zip)) {
            Slot<Boolean> slot = message.slotFor(AttributeKeys.zip);
            if (slot.get() != null) {
                valueBool = slot.get();
            }
        }
        value.valueBool = valueBool;
        return value;
    }
}
