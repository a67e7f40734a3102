/*
 * Phone number kept as a country code plus a national number.
 */
package com.obtaren.qwnote.account

data class AccountPhoneNumber(
    val countryCode: String,
    val nationalNumber: String
) {
    /**
     * Joins the two parts with a single space.
     */
    fun displayValue(): String = "$countryCode $nationalNumber"
}
