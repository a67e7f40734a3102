package com.obtaren.qwnote.quabezo

/** 处理当前手机被黑名单。 */
internal class HandleCurrentPhoneBlockedFunction(
  private val receiver: QuabezoImpl,
) : (String) -> Unit by receiver::handleCurrentPhoneBlocked
