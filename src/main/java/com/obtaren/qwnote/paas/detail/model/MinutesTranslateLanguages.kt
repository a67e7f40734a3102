/*
 * Bundles the translation language list with a commerce text, button label, jump URL and
 * unavailableToast message, each defaulting to an empty string.
 */
package com.obtaren.qwnote.paas.detail.model

data class MinutesTranslateLanguages(
    val languages: List<MinutesTranslateLanguage>,
    val commerceText: String = "",
    val commerceButtonText: String = "",
    val commerceJumpUrl: String = "",
    val unavailableToast: String = "",
)
