/*
 * Reads little-endian values one after another from a byte array, advancing a shared position
 * after each read.
 */
package app.archive;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 缓冲读取器
 */
public final class BufferReader {

    public int position;
    public final byte[] data;

    /**
     * 读取字符串
     *
     * @return 字符串
     */
    public final String readString() {
        // A two-byte unsigned length prefix comes before the text; for example, bytes 05 00 give
        // size 5, and the mask keeps lengths above 32767 positive.
        int size = ByteBuffer.wrap(data, position, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xffff;
        position += 2;
        // Decodes using the platform default charset.
        String ret = new String(data, position, size);
        position += size;
        return ret;
    }

    /**
     * @param data 数据
     */
    public BufferReader(byte[] data) {
        this.data = data;
    }

    /**
     * 读取整形
     *
     * @return 数据
     */
    public final int readInt() {
        // wrap throws IndexOutOfBoundsException when fewer than four bytes remain.
        int ret = ByteBuffer.wrap(data, position, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        position += 4;
        return ret;
    }
}
