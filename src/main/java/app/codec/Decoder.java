/*
 * Reads values back into Java objects from a tagged binary format, where each leading byte gives
 * the type and sometimes the value or length as well. The DataSource must be a
 * BufferedStreamReader, because every reader casts input to that type. readObject takes one
 * leading byte with readRawByte and classifies it with getType, then switches on the code that
 * IndexShuffler.ordinal returns for that class. Containers call readObject again for each element
 * or entry, while fixed-width readers fill the reader's buffer and decode from index 0. Buffered
 * reads and direct stream reads both advance the reader's position, and hasNext compares that
 * position with limit.
 */
package app.codec;

import net.io.BufferedStreamReader;
import net.io.DataSource;
import util.IndexShuffler;

import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

/**
 * The type Decoder can deserialize an Object from a byte stream.
 */
public final class Decoder {

  /**
   * Every method casts this to BufferedStreamReader, so any other DataSource fails with
   * ClassCastException on the first read.
   */
  public final DataSource input;

  public Decoder(DataSource inputStream) {
    this.input = inputStream;
  }

  public final boolean hasNext() {
    BufferedStreamReader reader = (BufferedStreamReader) this.input;
    // True while bytes remain before limit, and readObject returns null as soon as this is false.
    return reader.position < reader.limit;
  }

  public final int readInt() throws IOException {
    BufferedStreamReader reader = (BufferedStreamReader) this.input;
    // Fixed-width reads call fill, decode from buffer index 0 and then call endRead, in that
    // order; readShort, readLong, readFloat and readDouble do the same.
    reader.fill(4);
    int value = reader.buffer.getInt(0);
    ((BufferedStreamReader) this.input).endRead();
    return value;
  }

  // Reads one byte straight from the stream without finishing the read.
  private byte readRawByte() throws IOException {
    BufferedStreamReader reader = (BufferedStreamReader) this.input;
    // Reads past the buffer, so position is moved by hand to keep hasNext and checkLength in step;
    // there is no endRead here, and the integer branches of readObject call it after this read.
    int read = reader.stream.read();
    if (read < 0) {
      throw new EOFException();
    }
    reader.position++;
    return (byte) read;
  }

  private short readShort() throws IOException {
    BufferedStreamReader reader = (BufferedStreamReader) this.input;
    reader.fill(2);
    short value = reader.buffer.getShort(0);
    ((BufferedStreamReader) this.input).endRead();
    return value;
  }

  private long readLong() throws IOException {
    BufferedStreamReader reader = (BufferedStreamReader) this.input;
    reader.fill(8);
    long value = reader.buffer.getLong(0);
    ((BufferedStreamReader) this.input).endRead();
    return value;
  }

  private float readFloat() throws IOException {
    BufferedStreamReader reader = (BufferedStreamReader) this.input;
    reader.fill(4);
    float value = reader.buffer.getFloat(0);
    ((BufferedStreamReader) this.input).endRead();
    return value;
  }

  private double readDouble() throws IOException {
    BufferedStreamReader reader = (BufferedStreamReader) this.input;
    reader.fill(8);
    double value = reader.buffer.getDouble(0);
    ((BufferedStreamReader) this.input).endRead();
    return value;
  }

  // Checks a count read from the stream against the bytes that are left to read.
  private int checkLength(int length, int minBytesPerItem) throws IOException {
    BufferedStreamReader reader = (BufferedStreamReader) this.input;
    // Computed as long so that length * minBytesPerItem cannot overflow int; for example, length
    // 10 at two bytes each needs 20, so with 15 bytes left it throws.
    long available = (long) reader.limit - reader.position;
    if (length < 0 || (long) length * minBytesPerItem > available) {
      throw new IOException("Invalid length: " + length);
    }
    return length;
  }

  // Classifies the leading byte of a value.
  private static int getType(byte type) throws IOException {
    // A clear high bit means the byte itself is a small non-negative integer; the masked checks
    // that follow cover the other forms that pack a value or count into the byte.
    if ((type & 0x80) == 0) {
      return 3; // positive fixint
    }
    int high3 = type & 0xe0;
    if (high3 == 0xe0) {
      return 3; // negative fixint
    }
    if (high3 == 0xa0) {
      return 8; // fixraw
    }
    int high4 = type & 0xf0;
    if (high4 == 0x90) {
      return 5; // fixarray
    }
    if (high4 == 0x80) {
      return 6; // fixmap
    }
    // Exact leading bytes: 0xc0 gives 1, 0xc1 gives 7, booleans give 2, floats 4, sized integers
    // 3, and the longer raw, array and map headers get the same codes as their packed forms; any
    // other byte throws.
    switch (type & 0xff) {
      case 0xc0:
        return 1;
      case 0xc1:
        return 7;
      case 0xc2:
      case 0xc3:
        return 2;
      case 0xca:
      case 0xcb:
        return 4;
      case 0xcc:
      case 0xcd:
      case 0xce:
      case 0xcf:
      case 0xd0:
      case 0xd1:
      case 0xd2:
      case 0xd3:
        return 3;
      case 0xda:
      case 0xdb:
        return 8;
      case 0xdc:
      case 0xdd:
        return 5;
      case 0xde:
      case 0xdf:
        return 6;
      default:
        throw new IOException("Invalid byte: " + type);
    }
  }

  public final Serializable readObject() throws IOException {
    if (!hasNext()) {
      return null;
    }
    // Taken straight from the stream, so the rest of the value is read from just after this byte.
    byte type = readRawByte();//type
    int actualType = getType(type);
    // The switch below tests this result, not actualType, so its case labels follow the values of
    // IndexShuffler.ordinal.
    int faketype = IndexShuffler.ordinal(actualType);
    Serializable value = null;
    switch (faketype) {
      case 4: {
        int length;
        // Array length is packed in the low four bits (0x93 holds 3), or given as a 16-bit count,
        // or as a 32-bit count checked against one byte per element.
        if ((type & 0xf0) == 0x90) {
          length = type & 0x0f;
        } else if ((type & 0xff) == 0xdc) {
          length = readShort();
          // readShort is signed, so counts above 32767 come back negative; the mask restores them,
          // so -1 becomes 65535.
          if (length < 0) {
            length &= 0xffff;
          }
        } else if ((type & 0xff) == 0xdd) {
          length = checkLength(readInt(), 1);
        } else {
          throw new IOException("Invalid Array count: " + type);
        }
        Object[] list = new Object[length];
        for (int i = 0; i < length; i++) {
          list[i] = readObject();
        }
        value = list;
        break;
      }
      case 5: {
        int length;
        // Maps are counted in entries, so the 32-bit count is checked against two bytes per entry,
        // at least one for the key and one for the value.
        if ((type & 0xf0) == 0x80) {
          length = type & 0x0f;
        } else if ((type & 0xff) == 0xde) {
          length = readShort();
          if (length < 0) {
            length &= 0xffff;
          }
        } else if ((type & 0xff) == 0xdf) {
          length = checkLength(readInt(), 2);
        } else {
          throw new IOException("Invalid Array count: " + type);
        }
        HashMap<Object, Object> map = new HashMap<>();
        for (int i = 0; i < length; i++) {
          // Java evaluates arguments left to right, so the key is read before the value; a
          // repeated key keeps the later value.
          map.put(readObject(), readObject());
        }
        value = map;
        break;
      }
      case 7: {
        int length;
        if ((type & 0xe0) == 0xa0) {
          // Raw length uses the low five bits, so 0xa5 means five bytes follow.
          length = type & 0x1f;
        } else if ((type & 0xff) == 0xda) {
          length = readShort();
          if (length < 0) {
            length &= 0xffff;
          }
        } else if ((type & 0xff) == 0xdb) {
          length = checkLength(readInt(), 1);
        } else {
          throw new IOException("Invalid Array count: " + type);
        }
        byte[] list;
        if (length == 0) {
          list = new byte[0];
        } else {
          list = new byte[length];
          BufferedStreamReader reader = (BufferedStreamReader) this.input;
          int offset = 0;
          while (length > 0) {
            // A read may return fewer bytes than asked for, so the loop goes on from offset and
            // moves position by what arrived; a count of zero or less ends with EOFException.
            int read = reader.stream.read(list, offset, length);
            if (read <= 0) {
              throw new EOFException();
            }
            reader.position += read;
            length -= read;
            offset += read;
          }
        }
        value = list;
        break;
      }

      case 1:
        // Only 0xc2 and 0xc3 produce a value; any other byte leaves value null.
        int data = type & 0xff;
        if (data == 0xc2) {
          value = Boolean.FALSE;
        } else if (data == 0xc3) {
          value = Boolean.TRUE;
        }
        break;
      case 3:
        // 0xca carries a four-byte float and 0xcb an eight-byte double; any other byte that
        // reaches here throws.
        switch (type & 0xff) {
          case 0xca:
            value = readFloat();
            break;
          case 0xcb:
            value = readDouble();
            break;
          default:
            throw new IOException("Invalid Float: " + type);
        }
        break;
      case 2:
        // Packed integers keep their value in the byte, and the cast sign-extends it, so 0x7f
        // gives 127 and 0xff gives -1.
        if ((type & 0x80) == 0 || (type & 0xe0) == 0xe0) {
          // fixint stored in the type byte itself
          value = (int) type;
          break;
        }
        long unsigned;
        switch (type & 0xff) {
          case 0xcc: {
            int ub = readRawByte();
            ((BufferedStreamReader) this.input).endRead();
            // Unsigned byte: a negative raw value is raised by 256 and returned as Integer, so
            // 0xc8 reads as -56 and becomes 200; otherwise a Byte is returned.
            if (ub < 0) {
              ub += 256;
              return ub;
            }
            return (byte) ub;
          }
          case 0xcd: {
            short us = readShort();
            // The same widening applies to 16 bits: negative shorts gain 65536 and become Integer,
            // and the rest stay Short.
            return us < 0 ? (Serializable) Integer.valueOf(us + 65536) : Short.valueOf(us);
          }
          case 0xce:
            int ui = readInt();
            // A negative 32-bit value gains 2^32 and is returned as Long, so -1 becomes
            // 4294967295; non-negative values stay Integer.
            if (ui < 0) {
              unsigned = ui + 0x100000000L;
            } else {
              value = ui;
              break;
            }
            value = unsigned;
            break;
          case 0xcf:
          case 0xd3:
            // 0xcf and 0xd3 are both read as a signed long, with no widening.
            unsigned = readLong();
            value = unsigned;
            break;
          // The signed forms 0xd0, 0xd1 and 0xd2 return Byte, Short and Integer as read.
          case 0xd0: {
            byte b = readRawByte();
            ((BufferedStreamReader) this.input).endRead();
            return b;
          }
          case 0xd1:
            return readShort();
          case 0xd2:
            return readInt();
          default:
            throw new IOException("Invalid byte: " + type);
        }
        break;

      case 6:
        // The eight bytes are used as the millisecond time of the Date.
        value = new Date(readLong());
        break;
    }
    return value;
  }
}
