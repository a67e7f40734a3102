/*
 * Implements GaeaSendCallback with an empty body; LwpConnection passes an instance with non-backup
 * sends.
 */
package lwp;

import com.dingtalk.gaea.jni.GaeaSendCallback;

public final class LwpSendCallback implements GaeaSendCallback {
    public LwpSendCallback() {
    }
}
