/*
 * Holds the live channel that requests are dispatched to.
 */
package connection2;

public interface ChannelHolder {
}
