/*
 * Round-trips models through the codecs returned by JsonCodec.get. The "p" codec encodes and
 * decodes its own binary bodies, and the "j" codec parses a JSON text body into the same
 * ResultError model. The sync-push test encodes one body and stores it as a byte field inside
 * another, so decoding runs in two stages: the outer model first, then its nested bytes. The last
 * test expects MessageException for a truncated body and for a lone stray byte, rather than a
 * partly filled model.
 */
package codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.alibaba.wukong.hulk.idl.HulkPushModel;
import com.alibaba.wukong.hulk.idl.PushDataModel;
import com.alibaba.wukong.idl.sync.models.SyncDataModel;
import com.alibaba.wukong.idl.sync.models.SyncPushModel;
import com.alibaba.wukong.idl.sync.models.SyncPushPackageModel;
import com.selrovel.idl.msgpacklite.MessageException;
import com.selrovel.idl.service.ResultError;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class JsonCodecTest {
    @Test
    public void packedResultErrorDecodesToItsCodeAndReason() {
        byte[] body = JsonCodec.get("p").encode(new ResultError("4001", "token expired"), false);
        ResultError error = JsonCodec.get("p").decode(body, ResultError.class);
        assertEquals("4001", error.code);
        assertEquals("token expired", error.reason);
    }

    @Test
    public void jsonTypeReadsTextBodies() {
        // The JSON body is plain ASCII, so getBytes with the default charset gives the same bytes
        // on any platform, and its keys match ResultError's code and reason fields.
        ResultError error = JsonCodec.get("j").decode("{\"code\":\"500\",\"reason\":\"busy\"}".getBytes(), ResultError.class);
        assertEquals("500", error.code);
        assertEquals("busy", error.reason);
    }

    /** A sync push nested in a hulk push, as the push path decodes it: every number width, lists, bytes, booleans. */
    @Test
    public void packedSyncPushKeepsNumbersOfEveryWidthListsAndBytes() {
        // The values cross signed 8-, 16-, 32- and 64-bit ranges in both signs. 200 exceeds a
        // signed byte, 70000 exceeds 16 bits, ±3_000_000_000 exceed a signed int, and 1L << 40
        // needs 41 bits.
        long[] values = {5, -20, -100, 200, -1000, 1000, -40000, 70000, 3_000_000_000L, -3_000_000_000L, 1L << 40};
        // The payload is 300 bytes, so its length does not fit in one byte. (byte) i wraps, so
        // entries 128..255 turn negative and 256..299 repeat 0..43.
        byte[] payload = new byte[300];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) i;
        }
        for (long value : values) {
            SyncDataModel item = new SyncDataModel();
            // Clamps before the int cast so nothing wraps. 3_000_000_000L and 1L << 40 become
            // Integer.MAX_VALUE, and -3_000_000_000L becomes Integer.MIN_VALUE, so both int
            // extremes are covered.
            item.objectType = (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
            item.data = payload;
            // True for the positive values and false for the negative ones, so both boolean
            // encodings are exercised.
            item.discontinuous = value > 0;
            SyncPushPackageModel pack = new SyncPushPackageModel();
            pack.startSeq = value;
            // maxPts carries the negated value, so each width is also checked in the opposite
            // sign, e.g. 70000 paired with -70000.
            pack.maxPts = -value;
            // The second element is left as constructed, and its data is expected to decode as
            // null.
            pack.data = Arrays.asList(item, new SyncDataModel());
            SyncPushModel push = new SyncPushModel();
            push.syncPushPackage = pack;
            PushDataModel entry = new PushDataModel();
            entry.topic = "/s/sync";
            // The inner push is encoded first and kept as raw bytes, so the outer encode treats it
            // as an opaque byte field.
            entry.data = JsonCodec.get("p").encode(push, false);
            HulkPushModel hulk = new HulkPushModel();
            hulk.pushDataList = Collections.singletonList(entry);

            // Outer round trip only. The nested push bytes are decoded in a separate step below,
            // as the push path unwraps them.
            HulkPushModel decodedHulk = JsonCodec.get("p").decode(JsonCodec.get("p").encode(hulk, false), HulkPushModel.class);
            PushDataModel decodedEntry = decodedHulk.pushDataList.get(0);
            assertEquals("/s/sync", decodedEntry.topic);
            SyncPushPackageModel decoded = JsonCodec.get("p").<SyncPushModel>decode(decodedEntry.data, SyncPushModel.class).syncPushPackage;
            // The sequence fields compare as Long objects, and endSeq, never set, must come back
            // as null rather than zero.
            assertEquals(Long.valueOf(value), decoded.startSeq);
            assertEquals(Long.valueOf(-value), decoded.maxPts);
            assertEquals(null, decoded.endSeq);
            assertEquals(2, decoded.data.size());
            assertEquals(item.objectType, decoded.data.get(0).objectType);
            assertEquals(item.discontinuous, decoded.data.get(0).discontinuous);
            assertArrayEquals(payload, decoded.data.get(0).data);
            assertEquals(null, decoded.data.get(1).data);
        }
    }

    @Test
    public void packedBodyCutShortOrWithAnUnknownTagIsRejected() {
        SyncPushPackageModel pack = new SyncPushPackageModel();
        pack.startSeq = 1L << 40;
        byte[] body = JsonCodec.get("p").encode(pack, false);
        // Dropping the last three bytes ends the body partway through whatever value was encoded
        // last, so the decoder runs out of input.
        byte[] cut = Arrays.copyOf(body, body.length - 3);
        assertThrows(MessageException.class, () -> JsonCodec.get("p").decode(cut, SyncPushPackageModel.class));
        // A one-byte body with nothing after it must also raise MessageException.
        assertThrows(MessageException.class, () -> JsonCodec.get("p").decode(new byte[] {(byte) 0xc4}, SyncPushPackageModel.class));
    }
}
