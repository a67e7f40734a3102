/*
 * Encodes values in a compact tagged binary layout, choosing the shortest form that fits each
 * number or length. Every write goes through the output, which must be a DataPackerStream because
 * each method casts to it. After writing, every method calls advance on the shared
 * PackerState to count one element against the current container. writeMapBegin and
 * writeArrayBegin also push a new level whose count is the number of elements still expected.
 * Numbers from -32 to 127 become a single byte; larger magnitudes get a tag byte plus a 1, 2, 4 or
 * 8 byte payload.
 */
package packer;

import com.selrovel.idl.msgpacklite.MessageException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public final class MessagePacker extends Packer {

  public final PackerStream output;
  public final PackerState state = new PackerState();

  public MessagePacker(PackerStream output) {
    this.output = output;
  }

  /**
   * Values of 128 and above are treated as unsigned. 200 goes out as a tag plus one byte, 1000 as
   * a tag plus 0x03 0xE8, and 70000 as a tag plus four bytes.
   */
  public final void writeInteger(int v) throws IOException {
    // Negative values below -32 take the narrowest signed width. -100 fails the -128 test and goes
    // out as two bytes, the tag then 0x9C, while -40000 is below -32768 and takes the five-byte
    // form.
    if ((v < -(1 << 5))) {
      if ((v < -(1 << 15))) {
        ((DataPackerStream) output).writeByteInt((byte) 0xd2, v);
      } else if ((v < -(1 << 7))) {
        ((DataPackerStream) output).writeByteShort((byte) 0xd1, (short) v);
      } else {
        ((DataPackerStream) output).writeBytePair((byte) 0xd0, (byte) v);
      }
    } else if ((v < (1 << 7))) {
      // fixnum
      ((DataPackerStream) output).out.write((byte) v);
    } else if ((v < (1 << 8))) {
      ((DataPackerStream) output).writeBytePair((byte) 0xcc, (byte) v);
    } else if ((v < (1 << 16))) {
      ((DataPackerStream) output).writeByteShort((byte) 0xcd, (short) v);
    } else {
      ((DataPackerStream) output).writeByteInt((byte) 0xce, v);
    }
    // Counts this value against the open container; the same call ends every write method.
    state.advance();
  }

  public final void writeMapBegin(int mapLength) throws IOException {
    // Lengths under 16 are folded into the tag byte itself, so length 5 becomes 0x80 | 5 = 0x85.
    // Lengths up to 65535 use a tag plus two bytes, and anything larger uses four.
    if ((mapLength < (1 << 4))) {
      ((DataPackerStream) output).out.write((byte) (0x80 | (byte) (mapLength & 0xff)));
    } else if ((mapLength < 65536)) {
      ((DataPackerStream) output).writeByteShort((byte) 0xde, (short) mapLength);
    } else {
      ((DataPackerStream) output).writeByteInt((byte) 0xdf, mapLength);
    }
    // The map header counts as one element of the enclosing container before the new level is
    // pushed.
    state.advance();
    final int i = state.top + 1;
    state.top = i;
    state.types[i] = 2;
    // A map of 3 entries expects 6 following writes, with keys and values alternating.
    state.remaining[i] = (mapLength * 2);
  }

  public final void writeBoolean(boolean value) throws IOException {
    // A boolean is a single tag byte with no payload.
    if ((value)) {
      ((DataPackerStream) output).out.write((byte) 0xc3);
    } else {
      ((DataPackerStream) output).out.write((byte) 0xc2);
    }
    state.advance();
  }

  public final void writeByte(byte v) throws IOException {
    // Only bytes below -32 need a tag; every other byte value is its own encoding, so -5 writes
    // 0xFB.
    if ((v < -(1 << 5))) {
      ((DataPackerStream) output).writeBytePair((byte) 0xd0, v);
    } else {
      ((DataPackerStream) output).out.write(v);
    }
    state.advance();
  }

  public final void writeBinary(byte[] bytes, int len) throws IOException {
    // Under 32, the length is folded into the tag, so 10 bytes gives 0xA0 | 10 = 0xAA; the raw
    // bytes follow the header.
    if ((len < (1 << 5))) {
      ((DataPackerStream) output).out.write((byte) ((byte) 0xa0 | (byte) (len & 0xff)));
    } else if ((len < 65536)) {
      ((DataPackerStream) output).writeByteShort((byte) 0xda, (short) len);
    } else {
      ((DataPackerStream) output).writeByteInt((byte) 0xdb, len);
    }
    ((DataPackerStream) output).out.write(bytes, 0, len);
    state.advance();
  }

  /**
   * Doubles and floats always take a tag plus the full 8- or 4-byte IEEE value, with no narrowing.
   */
  public final void writeDouble(double v) throws IOException {
    ((DataPackerStream) output).out.write((byte) 0xcb);
    ((DataPackerStream) output).out.writeDouble(v);
    state.advance();
  }

  public final void writeFloat(float v) throws IOException {
    ((DataPackerStream) output).out.write((byte) 0xca);
    ((DataPackerStream) output).out.writeFloat(v);
    state.advance();
  }

  public final void writeLong(long v) throws IOException {
    // Follows the same ladder as writeInteger, with an extra eight-byte form at each end: below
    // -2^31 and from 2^32 upward.
    if ((v < -(1L << 5))) {
      if ((v < -(1L << 15))) {
        if ((v < -(1L << 31))) {
          ((DataPackerStream) output).out.write((byte) 0xd3);
          ((DataPackerStream) output).out.writeLong(v);
        } else {
          ((DataPackerStream) output).writeByteInt((byte) 0xd2, (int) v);
        }
      } else if ((v < -(1L << 7))) {
        ((DataPackerStream) output).writeByteShort((byte) 0xd1, (short) v);
      } else {
        ((DataPackerStream) output).writeBytePair((byte) 0xd0, (byte) v);
      }
    } else if ((v < (1L << 7))) {
      ((DataPackerStream) output).out.write((byte) v);
    } else if ((v < (1L << 16))) {
      if ((v < (1L << 8))) {
        ((DataPackerStream) output).writeBytePair((byte) 0xcc, (byte) v);
      } else {
        ((DataPackerStream) output).writeByteShort((byte) 0xcd, (short) v);
      }
    } else {
      // Values from 2^16 to 2^32 - 1 use the four-byte form. The int cast keeps the low 32 bits,
      // so 3000000000 is sent as B2 D0 5E 00.
      if ((v < (1L << 32))) {
        ((DataPackerStream) output).writeByteInt((byte) 0xce, (int) v);
      } else {
        ((DataPackerStream) output).out.write((byte) 0xcf);
        ((DataPackerStream) output).out.writeLong(v);
      }
    }
    state.advance();
  }

  public final void writeShort(short v) throws IOException {
    // Follows the same rules as writeInteger, capped at a tag plus two bytes.
    if ((v < -(1 << 5))) {
      if ((v < -(1 << 7))) {
        ((DataPackerStream) output).writeByteShort((byte) 0xd1, v);
      } else {
        ((DataPackerStream) output).writeBytePair((byte) 0xd0, (byte) v);
      }
    } else if ((v < (1 << 7))) {
      ((DataPackerStream) output).out.write((byte) v);
    } else if ((v < (1 << 8))) {
      // unsigned int 8
      ((DataPackerStream) output).writeBytePair((byte) 0xcc, (byte) v);
    } else {
      ((DataPackerStream) output).writeByteShort((byte) 0xcd, v);
    }
    state.advance();
  }

  public final void writeString(String s) throws IOException {
    byte[] bytes;
    try {
      // The text is encoded as UTF-8 and written as a length-prefixed byte block; an encoding
      // failure is wrapped in MessageException.
      bytes = s.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new MessageException(e);
    }
    writeBinary(bytes, bytes.length);
  }

  public final void writeArrayBegin(int arrayLength) throws IOException {
    // Array headers use the same three size classes as map headers: under 16 inside the tag (0x90
    // | n), under 65536 a tag plus two bytes, and otherwise four.
    if ((arrayLength < (1 << 4))) {
      ((DataPackerStream) output).out.write((byte) (0x90 | (byte) (arrayLength & 0xff)));
    } else if ((arrayLength < 65536)) {
      ((DataPackerStream) output).writeByteShort((byte) 0xdc, (short) arrayLength);
    } else {
      ((DataPackerStream) output).writeByteInt((byte) 0xdd, arrayLength);
    }
    state.advance();
    final int i = state.top + 1;
    state.top = i;
    state.types[i] = 1;
    // An array of n items expects n following writes before its level is complete.
    state.remaining[i] = arrayLength;
  }
}
