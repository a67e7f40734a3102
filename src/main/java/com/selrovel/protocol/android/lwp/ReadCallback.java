/*
 * Declares no members; dispatchReceived passes a fresh instance to ClientContext.onReadBytes.
 */
package com.selrovel.protocol.android.lwp;

import com.selrovel.lws.protocol.LwsListener;

public final class ReadCallback implements LwsListener {

}
