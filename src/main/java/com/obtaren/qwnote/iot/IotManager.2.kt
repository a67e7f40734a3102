package com.obtaren.qwnote.iot

/**
 * 比较两个完整 SN 字符串
 *
 * 规则：忽略大小写，检查其中一个是否以另一个结尾。
 * 例如扫描到 "QWHUIYIC1E24DE2"，连接设备 SN 为 "C1E24DE2"，则后者结尾匹配，视为同一设备。
 */
internal fun matchesSn(firstSn: String, secondSn: String): Boolean =
    (firstSn.isNotEmpty() && secondSn.isNotEmpty() && (firstSn.endsWith(secondSn, ignoreCase = true) || secondSn.endsWith(firstSn, ignoreCase = true)))
