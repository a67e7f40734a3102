/*
 * Keeps one encoded content string as a record tagged "utdid". The stored value comes from
 * setContent, which runs the input through Rc4Cipher.rc4Crypt and then ByteCodec.encode.
 */
package app.store;

import android.text.TextUtils;

import app.annotation.ClassTag;
import app.annotation.FieldTag;

import app.util2.LogUtils;
import app.util2.Rc4Cipher;

import app.db.BaseRecord;

import app.util.ByteCodec;

@ClassTag("utdid")
public final class UtdidRecord extends BaseRecord {
    @FieldTag("content")
    public String content = null;

    public UtdidRecord() {
    }

    /**
     * Only setContent runs here, so the key becomes the stored content.
     */
    public UtdidRecord(String key) {
        setContent(key);
    }

    public UtdidRecord(String key, String content) {
        setContent(content);
    }

    // Stores the RC4-processed, encoded form of the value; empty input or a failure stores "".
    public final void setContent(String value) {
        // Null leaves the current content unchanged, while an empty string overwrites it with "".
        if (value == null) {
            return;
        }
        try {
            String encoded = "";
            if (!TextUtils.isEmpty(value)) {
                try {
                    // getBytes uses the platform default charset, but the encoded bytes are read
                    // back as UTF-8.
                    byte[] content = Rc4Cipher.rc4Crypt(value.getBytes());
                    encoded = new String(ByteCodec.encode(content), "UTF-8");
                } catch (Exception e) {
                    LogUtils.logError(e);
                }
            }
            this.content = encoded;
        } catch (Exception e) {
            LogUtils.logError(e);
        }
    }
}
