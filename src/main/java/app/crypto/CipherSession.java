/*
 * Connection that also reports and replaces an indexed cipher key.
 */
package app.crypto;

import com.selrovel.protocol.android.lwp.LwpConnection;

public interface CipherSession extends LwpConnection {
    int getKeyIndex();

    void setKey(int index, byte[] key);
}
