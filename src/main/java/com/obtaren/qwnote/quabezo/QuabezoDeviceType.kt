/*
 * Maps each device model to a hex service-ID string and derives every per-model capability from
 * the constant alone. Callers branch on these properties instead of on the models themselves.
 * fromDevServId turns a numeric protocol ID back into a constant, with OTHER as the fallback.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.quabezo.file.QuabezoFilePartition

/**
 * 设备类型。
 */
enum class QuabezoDeviceType(val devServId: String?) {
    A1("00000567"),
    A1_LITE("00000568"),
    CLEER("00000585"),
    A1_PRO("00000587"),
    A1_4G("000005A6"),
    GLASSES("000005C5"),
    /**
     * OTHER has an empty ID and ALL has none, and fromDevServId never matches either of them.
     */
    OTHER(""),
    ALL(null);

    /** 是否为 4G 设备。 */
    val is4G: Boolean
        get() = this == A1_4G

    /** CLEER 与 GLASSES 需要切换设备端 TTS。 */
    val requiresDeviceTtsSwitch: Boolean
        get() = this == CLEER || this == GLASSES

    /** 只有 CLEER 优先使用双路同传音频。 */
    fun preferDualInterpreterAudio(): Boolean {
        return this == CLEER
    }

    /** 当前音源能力以设备类型作为稳定真源，不依赖 audio_status/fid 是否有值。 */
    val supportedAudioSources: Set<Int>
        get() = when (this) {
            CLEER,
            GLASSES -> setOf(1, 2, 3, 4, 12)

            A1,
            A1_LITE,
            A1_PRO,
            A1_4G -> setOf(1)

            OTHER,
            ALL -> emptySet()
        }

    /**
     * True only for CLEER and GLASSES, each with five sources.
     */
    val supportsAudioSourceSwitch: Boolean
        get() = supportedAudioSources.size > 1

    val supportsAudioProfileEvents: Boolean
        get() = this == CLEER || this == GLASSES

    /** CLEER 与 GLASSES 在已配对状态下仍支持 BLE。 */
    val supportsBleWhenBonded: Boolean
        get() = this == CLEER || this == GLASSES

    /** 除 CLEER 外，连接后刷新 GATT 缓存。 */
    val refreshGattCache: Boolean
        get() = this != CLEER

    /** CLEER 按左右分区同步文件，其他设备使用默认分区。 */
    val filePartitions: List<QuabezoFilePartition>
        get() = when (this) {
            CLEER -> listOf(QuabezoFilePartition.LEFT, QuabezoFilePartition.RIGHT)
            else -> listOf(QuabezoFilePartition.DEFAULT)
        }

    /** GLASSES 的 BLE 发送吞吐估算（字节/秒），其他设备为 0。 */
    val bleSendBytesPerSecond: Int
        get() = when (this) {
            // 30 * 1024 = 30720 bytes per second.
            GLASSES -> 30 * 1024
            else -> 0
        }

    /** 仅 A1 系列设备支持 Quabezo 业务。 */
    val supportsQuabezoBusiness: Boolean
        get() = this == A1 || this == A1_LITE || this == A1_PRO || this == A1_4G

    /** CLEER 与 GLASSES 不支持 WiFi 快速传输。 */
    val supportsWifiFastTransfer: Boolean
        get() = this != CLEER && this != GLASSES

    /**
     * 当前设备的固件版本字符串。
     *
     * [GLASSES] 优先使用 [QuabezoDeviceStatus.vendorFirmwareVersion]，为空时与其它设备一样
     * 使用 [QuabezoDeviceStatus.firmwareVersion]。
     */
    fun firmwareVersion(status: QuabezoDeviceStatus): String? {
        return when (this) {
            // A blank vendorFirmwareVersion falls back to firmwareVersion.
            GLASSES -> status.vendorFirmwareVersion.takeIf { it.isNotBlank() } ?: status.firmwareVersion
            else -> status.firmwareVersion
        }
    }

    companion object {
        /**
         * 按协议 deviceType 解析设备类型；未识别时兜底为 [OTHER]。
         */
        fun fromDevServId(devServId: Int?): QuabezoDeviceType {
            if (devServId == null) {
                return OTHER
            }
            // The 4G check runs first and A1_4G is left out of the ID search, so A1_4G is returned
            // only through this check.
            return if (QuabezoConst.is4GDevice(devServId)) {
                A1_4G
            } else {
                // IDs are parsed in base 16, so 0x567 matches A1's "00000567"; no match gives
                // OTHER.
                QuabezoDeviceType.values().find {
                    it != OTHER &&
                            it != A1_4G &&
                            it != ALL &&
                            it.devServId?.toIntOrNull(16) == devServId
                } ?: OTHER
            }
        }
    }
}
