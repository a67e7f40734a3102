/*
 * One data frame of a WTLS session, with the session codec that encrypts it when it is encoded.
 */
package com.selrovel.lws.protocol;

import com.selrovel.protocol.android.lws.pack.DataPacket;
import com.selrovel.protocol.android.lws.pack.PackCodec;

public final class Data {
    public final DataPacket packet;
    public final PackCodec codec;

    public Data(DataPacket packet, PackCodec codec) {
        this.packet = packet;
        this.codec = codec;
    }
}
