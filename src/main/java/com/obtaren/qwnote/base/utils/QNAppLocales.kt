/*
 * Reads and sets per-app locales through AppCompatDelegate. On versions before Android 13 it keeps
 * the process-wide default LocaleList unchanged, so only the app-level setting moves.
 */
package com.obtaren.qwnote.base.utils

import android.os.Build
import android.os.LocaleList
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

object QNAppLocales {

    @JvmStatic
    val appLocale: Locale
        get() = AppCompatDelegate.getApplicationLocales()[0] ?: Locale.getDefault()

    @JvmStatic
    fun apply(locales: LocaleListCompat) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            AppCompatDelegate.setApplicationLocales(locales)
        } else {
            // Below Android 13, setApplicationLocales can change the default LocaleList. If the
            // list changed, the previous default is restored afterwards.
            val previousDefaultLocales = LocaleList.getDefault()
            AppCompatDelegate.setApplicationLocales(locales)
            if (LocaleList.getDefault() != previousDefaultLocales) {
                LocaleList.setDefault(previousDefaultLocales)
            }
        }
    }
}
