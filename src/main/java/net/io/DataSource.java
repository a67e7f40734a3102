/*
 * A source of bytes that a decoder reads from.
 */
package net.io;

import java.io.Closeable;

public interface DataSource extends Closeable {
}
