/*
 * Output target for the packer that can be flushed and closed.
 */
package packer;

import java.io.Closeable;
import java.io.Flushable;

public interface PackerStream extends Closeable, Flushable {
}
