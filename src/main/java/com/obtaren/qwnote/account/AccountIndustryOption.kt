package com.obtaren.qwnote.account

/** 行业选项。 */
data class AccountIndustryOption(
    val code: String,
    val label: String
)
