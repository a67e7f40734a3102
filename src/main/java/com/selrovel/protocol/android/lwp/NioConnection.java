/*
 * Contract for connections driven by the selector loop: read/write buffers and connect start.
 */
package com.selrovel.protocol.android.lwp;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface NioConnection extends Connection, Connection.ConnectionListener {

    ByteBuffer readBuffer();

    ByteBuffer writeBuffer();

    void doConnect() throws IOException;

}
