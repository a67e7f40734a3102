/*
 * Kinds of connection: master, slaver and QUIC.
 */
package app.lwp.transport;

public enum ConnectionType {
    MASTER,
    SLAVER,
    QUIC
}
