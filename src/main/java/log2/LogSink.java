/*
 * The sink Logger writes through; Logger writes only while it holds one.
 */
package log2;

public final class LogSink {
}
