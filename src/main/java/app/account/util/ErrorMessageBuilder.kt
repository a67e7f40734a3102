/*
 * Fails if error is null, naming it by message; otherwise it returns a new StringBuilder seeded
 * with throwable.
 */
package app.account.util

import com.obtaren.qwnote.base.utils.QNError
import kotlin.jvm.internal.Intrinsics

internal object ErrorMessageBuilder {
    @JvmStatic
    fun newErrorBuilder(error: QNError?, message: String?, throwable: String?): StringBuilder {
        Intrinsics.checkNotNullParameter(error, message)
        return StringBuilder(throwable)
    }
}
