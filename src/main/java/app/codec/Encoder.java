/*
 * Serializes object graphs into an in-memory byte buffer through a MessagePacker. writeObject
 * picks a branch by the runtime class and recurses into containers. Each container is opened with
 * a count on the writer and closed with writeArrayEnd or writeMapEnd, which pop the packer's state
 * stack and check that the count was used up. So begin and end calls must pair up in nesting
 * order, and the count given at begin must match the number of values written.
 */
package app.codec;

import annotations.AnnotatedField;
import annotations.AnnotatedFieldCache;
import annotations.EnumValue;
import annotations.Pair2;
import com.selrovel.idl.msgpacklite.MessageException;
import packer.DataPackerStream;
import packer.MessagePacker;
import packer.PackerState;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Serialize an Object to a byte stream.
 */
public final class Encoder {
  /**
   * Bytes flow from MessagePacker to DataPackerStream, which wraps a DataOutputStream over this
   * buffer, so the encoded bytes collect here.
   */
  public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  public final DataOutputStream dataOut = new DataOutputStream(buffer);
  public final DataPackerStream output = new DataPackerStream(dataOut);
  public final MessagePacker writer = new MessagePacker(output);

  private void writeNil() throws IOException {
    ((DataPackerStream) writer.output).out.write(-64);
    writer.state.advance();
  }

  // Closes the current array and checks that all announced elements were written.
  private void writeArrayEnd() throws IOException {
    PackerState state = writer.state;
    byte[] types = state.types;
    int top = state.top;
    // types holds the container kind for each nesting level (1 for array), and remaining holds the
    // count still owed at that level; after writeArrayBegin(3) and two values it is still
    // positive, so this throws.
    if (types[top] != 1) {
      throw new MessageException("writeArrayEnd() is called but writeArrayBegin() is not called");
    }
    int remaining = state.remaining[top];
    if (remaining > 0) {
      throw new MessageException("writeArrayEnd(check=true) is called but the array is not end: "
          + remaining);
    }
    // Popping the level returns to the enclosing container.
    state.top = top - 1;
  }

  // Closes the current map and checks that all announced entries were written.
  private void writeMapEnd() throws IOException {
    PackerState state = writer.state;
    byte[] types = state.types;
    int top = state.top;
    // Maps get the same check, with their level tagged 2.
    if (types[top] != 2) {
      throw new MessageException("writeMapEnd() is called but writeMapBegin() is not called");
    }
    int remaining = state.remaining[top];
    if (remaining > 0) {
      throw new MessageException("writeMapEnd(check=true) is called but the map is not end: "
          + remaining);
    }
    state.top = top - 1;
  }

  public final void writeObject(Object value) throws IOException, IllegalAccessException {
    if (value == null) {
      writeNil();
      return;
    }
    Class clz = value.getClass();
    // Decodable classes are tested first, so one that is also a Map or List is still written by
    // its annotated fields.
    if (Decodable.class.isAssignableFrom(clz)) {
      List<AnnotatedField> fields = AnnotatedFieldCache.getAnnotatedFields(clz).fields;
      // A class with no annotated fields is written as an empty array, not an empty map.
      if (fields == null || fields.size() == 0) {
        writer.writeArrayBegin(0);
        writeArrayEnd();
      } else {
        List<Pair2<Short, Object>> fieldlist = new ArrayList<Pair2<Short, Object>>();
        for (AnnotatedField af : fields) {
          Field field = af.field;
          Object fieldValue = field.get(value);
          if (fieldValue == null) {//不序列化null值
            continue;
          }
          fieldlist.add(new Pair2<Short, Object>((short) af.order, fieldValue));
        }
        // The map header counts only the non-null fields, so it matches the entries written below;
        // each key is the field's order as a short.
        writer.writeMapBegin(fieldlist.size());
        for (Pair2<Short, Object> pair : fieldlist) {
          if (pair.first == null) {
            writeNil();
          } else {
            writer.writeShort(pair.first.shortValue());
          }
          writeObject(pair.second);
        }
        writeMapEnd();
      }
      return;
    } else if (value instanceof Map) {
      Map map = (Map) value;
      writer.writeMapBegin(map.size());
      for (Object o : map.entrySet()) {
        Map.Entry kv = (Map.Entry) o;
        writeObject(kv.getKey());
        writeObject(kv.getValue());
      }
      writeMapEnd();
    } else if (value instanceof List) {
      // Lists are copied to an array and written one element at a time, recursing for nested
      // values.
      Object[] arr = ((List) value).toArray();
      if (Byte.TYPE.equals(arr.getClass().getComponentType())) {
        byte[] bytes = (byte[]) (Object) arr;
        writer.writeBinary(bytes, bytes.length);
        return;
      }
      int size = Array.getLength(arr);
      writer.writeArrayBegin(size);
      for (int i = 0; i < size; ++i) {
        writeObject(Array.get(arr, i));
      }
      writeArrayEnd();
    } else if (clz.isArray()) {
      // A byte[] is written as one binary value; other arrays, primitive ones included, go through
      // Array.get, which boxes each element.
      if (Byte.TYPE.equals(clz.getComponentType())) {
        byte[] bytes = (byte[]) value;
        writer.writeBinary(bytes, bytes.length);
        return;
      }
      int size = Array.getLength(value);
      writer.writeArrayBegin(size);
      for (int i = 0; i < size; ++i) {
        writeObject(Array.get(value, i));
      }
      writeArrayEnd();
    } else if (String.class.equals(clz)) {
      writer.writeString((String) value);
    } else if (Integer.class.equals(clz)) {
      writer.writeInteger((Integer) value);
    } else if (Short.class.equals(clz)) {
      writer.writeShort((Short) value);
    } else if (Date.class.equals(clz)) {
      // A Date is written as its millisecond time, a long.
      writer.writeLong(((Date) value).getTime());
    } else if (Long.class.equals(clz)) {
      writer.writeLong((Long) value);
    } else if (Boolean.class.equals(clz)) {
      writer.writeBoolean((Boolean) value);
    } else if (Float.class.equals(clz)) {
      writer.writeFloat((Float) value);
    } else if (Double.class.equals(clz)) {
      writer.writeDouble((Double) value);
    } else if (Byte.class.equals(clz)) {
      writer.writeByte((Byte) value);
    } else if (clz.isEnum()) {
      // Enums must implement EnumValue or the cast throws; the integer from value() is written,
      // not the name or ordinal.
      EnumValue ev = (EnumValue) value;
      writer.writeInteger(ev.value());
    } else {
      // Classes not matched above stop the encoding with MessageException.
      throw new MessageException("unknown objectype:" + clz.getName());
    }
  }
}
