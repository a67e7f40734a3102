/*
 * Hands out heap ByteBuffers from size buckets of 256, 1024, 2048 and 4100 bytes, reusing a buffer
 * from the bucket's list when one is there. Requests over 4100 bytes get null. The method
 * synchronizes on the class to guard the shared map.
 */
package buffer;

import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.util.List;

public final class ByteBufferPool {
  public static final SparseArray<List<ByteBuffer>> pools = new SparseArray<>();

  public synchronized static java.nio.ByteBuffer acquire(final int length) {
    if (length > 4100) {
      return null;
    }

    int position;

    // Each request rounds up to the smallest bucket that fits; a length of 1500 gets a 2048-byte
    // buffer, so capacity can exceed the length asked for.
    if (length > 2048) {
      position = 4100;
    } else if (length > 1024) {
      position = 2048;
    } else if (length > 256) {
      position = 1024;
    } else {
      position = 256;
    }

    final List<ByteBuffer> pool = pools.get(position);

    if (pool == null || pool.size() == 0) {
      return java.nio.ByteBuffer.allocate(position);
    } else {
      return pool.remove(0);
    }
  }
}
