/*
 * Builds a ResultError from a message and extra text after requiring domain and code to be
 * non-null. Domain and code are only checked; neither value is passed into the ResultError.
 */
package app.result

import com.selrovel.idl.service.ResultError
import kotlin.jvm.internal.Intrinsics

object ResultErrorFactory {
    // Checks two values against the given parameter names before building the error
    @JvmStatic
    fun createResultError(
        domain: String?,
        domainName: String?,
        code: String?,
        codeName: String?,
        message: String?,
        extra: String?,
    ): ResultError {
        // checkNotNullParameter throws when the value is null and reports domainName or codeName
        // as the parameter at fault.
        Intrinsics.checkNotNullParameter(domain, domainName)
        Intrinsics.checkNotNullParameter(code, codeName)
        return ResultError(
            message,
            extra,
        )
    }
}
