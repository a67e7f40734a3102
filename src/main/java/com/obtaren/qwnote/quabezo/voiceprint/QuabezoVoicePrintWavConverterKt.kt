/*
 * Writes ints and shorts to a RandomAccessFile low byte first, as WAV headers need; e.g. 16000
 * (0x3E80) as an int gives bytes 80 3E 00 00.
 */
@file:JvmName("QuabezoVoicePrintWavConverterKt")

package com.obtaren.qwnote.quabezo.voiceprint

import java.io.RandomAccessFile

internal fun RandomAccessFile.writeLittleEndianInt(value: Int) {
    write(value and 0xFF)
    write((value shr 8) and 0xFF)
    write((value shr 16) and 0xFF)
    write((value shr 24) and 0xFF)
}

internal fun RandomAccessFile.writeLittleEndianShort(value: Int) {
    write(value and 0xFF)
    write((value shr 8) and 0xFF)
}
