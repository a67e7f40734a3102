/*
 * Settings of a trace writer.
 */
package tracing;

public interface TraceConfig {
}
