/*
 * Contract for url handlers; returning false leaves the url for other handling.
 */
package com.obtaren.qwnote.base.api

import android.content.Context

interface NavigationProvider {
    /** @return true if this provider has consumed the url. */
    fun navigate(context: Context, url: String): Boolean
}
