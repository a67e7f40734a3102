/*
 * Accepts a CommonResponseModel and discards it, so invoking it has no effect.
 */
package app.account.util

import com.obtaren.qwnote.account.idl.accountinfo.models.CommonResponseModel

internal class IgnoreResponseCallback : (CommonResponseModel) -> Unit {
    override fun invoke(response: CommonResponseModel) {
        // The response is intentionally ignored.
    }
}
