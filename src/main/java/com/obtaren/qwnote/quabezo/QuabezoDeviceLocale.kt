/*
 * Maps an app locale to one of the locale tags a device supports, reading those tags from the
 * device info's "bundles" array. currentAppLocale takes the first AppCompat application locale, or
 * the JVM default when none is set. It hands that locale to fromAppLocale, which tries an exact
 * language_COUNTRY match first, then a per-language default, then en_US.
 */
package com.obtaren.qwnote.quabezo

import androidx.appcompat.app.AppCompatDelegate
import org.json.JSONObject
import java.util.Locale

object QuabezoDeviceLocale {
    fun currentAppLocale(supportedLocales: List<String>): String {
        val appLocale = AppCompatDelegate.getApplicationLocales().get(0) ?: Locale.getDefault()
        return fromAppLocale(appLocale, supportedLocales)
    }

    fun fromAppLocale(locale: Locale, supportedLocales: List<String>): String {
        // Older ISO codes that Locale can report are rewritten first, so the match and fallback
        // tables only need "id" and "fil".
        val language = when (locale.language.lowercase(Locale.ROOT)) {
            "in" -> "id"
            "tl" -> "fil"
            else -> locale.language.lowercase(Locale.ROOT)
        }
        val country = locale.country.uppercase(Locale.ROOT)
        // Example: a locale of "in" and "id" becomes "id_ID", and a locale with no country becomes
        // just "id". The match ignores case and returns the supported list's own spelling.
        val candidate = if (country.isNotEmpty()) "${language}_${country}" else language
        supportedLocales.firstOrNull { it.equals(candidate, ignoreCase = true) }?.let {
            return it
        }
        val fallback = when (language) {
            "zh" -> "zh_CN"
            "ja" -> "ja_JP"
            "en" -> "en_US"
            "fr" -> "fr_FR"
            "de" -> "de_DE"
            "es" -> "es_ES"
            "pt" -> "pt_BR"
            "it" -> "it_IT"
            "id" -> "id_ID"
            "ms" -> "ms_MY"
            "th" -> "th_TH"
            "vi" -> "vi_VN"
            "ar" -> "ar_SA"
            "fil" -> "fil_PH"
            else -> "en_US"
        }
        // With no supported list the fallback is returned unchecked, for example "pt" gives
        // "pt_BR".
        if (supportedLocales.isEmpty()) {
            return fallback
        }
        // If neither the fallback nor en_US is in the list, "en_US" is still returned even though
        // the device does not list it.
        return supportedLocales.firstOrNull { it.equals(fallback, ignoreCase = true) }
            ?: supportedLocales.firstOrNull { it.equals("en_US", ignoreCase = true) }
            ?: "en_US"
    }

    fun supportedLocales(deviceInfo: JSONObject): List<String> {
        val bundles = deviceInfo.optJSONArray("bundles") ?: return emptyList()
        // Each bundle is an array whose first element is the locale tag. Entries that are not
        // arrays, or whose first element is missing or blank, are skipped.
        return (0 until bundles.length()).mapNotNull { bundles.optJSONArray(it)?.optString(0)?.takeIf { locale -> locale.isNotBlank() } }
    }
}
