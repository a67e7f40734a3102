/*
 * Marks the connection that runs the LWP channel over the native long link (QuicConnection).
 */
package com.selrovel.protocol.android.lwp;

public interface LongLinkConnection {
}
