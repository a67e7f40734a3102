package com.obtaren.qwnote.quabezo

/** 委托读取单个 SN 的 deviceSecret。 */
internal class DeviceSecretFunction(
  private val receiver: QuabezoDeviceManageServiceImpl,
) : (String) -> String? by (receiver::deviceSecret)
