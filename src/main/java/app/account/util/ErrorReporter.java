/*
 * Wraps an error code, a detail reason and a toast message into one QNError and hands it straight
 * to the caller's onException.
 */
package app.account.util;

import com.obtaren.qwnote.base.utils.QNCallback;
import com.obtaren.qwnote.base.utils.QNError;

public final class ErrorReporter {

    public static void reportError(String code, String detailReason, String toastMessage, QNCallback externalHandler) {
        externalHandler.onException(new QNError(code, detailReason, toastMessage));
    }
}
