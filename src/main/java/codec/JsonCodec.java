/*
 * Encodes and decodes message bodies by their data type: "j" as JSON text, any other type ("p")
 * as packed binary through Encoder, Decoder and ObjectConverter. Failures are thrown as
 * MessageException.
 */
package codec;

import app.codec.Decoder;
import app.codec.Encoder;
import app.codec.ObjectConverter;
import com.alibaba.fastjson.JSON;
import com.selrovel.idl.msgpacklite.MessageException;
import net.io.BufferedStreamReader;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Type;

public abstract class JsonCodec {
    /**
     * Packed binary codec; encode ignores the check flag.
     */
    public static final JsonCodec PACK = new JsonCodec() {
        @Override
        public byte[] encode(Object value, boolean check) {
            try {
                Encoder encoder = new Encoder();
                encoder.writeObject(value);
                return encoder.buffer.toByteArray();
            } catch (MessageException e) {
                // A MessageException passes through as it is, so it is not wrapped twice; any
                // other exception is wrapped in one, so callers catch a single type.
                throw e;
            } catch (Exception e) {
                throw new MessageException(e);
            }
        }

        @Override
        public <T> T decode(byte[] data, Type type) {
            try {
                // The reader is sized to the whole array; a null array throws NullPointerException
                // here, which ends up wrapped as MessageException.
                Decoder decoder = new Decoder(new BufferedStreamReader(new ByteArrayInputStream(data), data.length));
                // The decoded object tree is converted to the requested type; the cast is
                // unchecked, so a mismatch shows up at the caller's assignment.
                return (T) ObjectConverter.convertGeneric(type, decoder.readObject());
            } catch (MessageException e) {
                throw e;
            } catch (Exception e) {
                throw new MessageException(e);
            }
        }
    };

    public static final JsonCodec JSON_TEXT = new JsonCodec() {
        @Override
        public byte[] encode(Object value, boolean check) {
            // JSON text codec; fastjson errors are not wrapped here, unlike PACK.
            return JSON.toJSONBytes(value);
        }

        @Override
        public <T> T decode(byte[] data, Type type) {
            return JSON.parseObject(data, type);
        }
    };

    public abstract byte[] encode(Object value, boolean check);

    public abstract <T> T decode(byte[] data, Type type);

    /**
     * Same as decode.
     */
    public <T> T parse(byte[] data, Type type) {
        return decode(data, type);
    }

    public static JsonCodec get(String dataType) {
        // Only exactly "j" picks JSON text; null, "p" or any other string picks PACK.
        return "j".equals(dataType) ? JSON_TEXT : PACK;
    }
}
