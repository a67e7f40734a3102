/*
 * Shared constants: a default code length of 6 and one account source value.
 */
package com.obtaren.qwnote.account

const val DEFAULT_VERIFICATION_CODE_LENGTH = 6
const val ACCOUNT_SOURCE_DINGTALK = "DINGTALK"
