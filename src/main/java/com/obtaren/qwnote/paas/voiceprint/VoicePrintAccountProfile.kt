/*
 * Pairs an account id with a nickname that may be null.
 */
package com.obtaren.qwnote.paas.voiceprint

class VoicePrintAccountProfile(val accountId: String, val nickname: String?)
