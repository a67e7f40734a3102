package com.obtaren.qwnote.sdk.impl

import com.obtaren.qwnote.quabezo.file.QuabezoFilePartition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The public file ids that the SDK's file methods take back (an unparsable one is error 1015). */
class QwenNoteDeviceMappingsTest {
    @Test
    fun onlyCanonicalFileIdsParseAndTheyRoundTrip() {
        assertEquals(QuabezoFilePartition.LEFT to 42L, QwenNoteDeviceMappings.parseFileId("left#42"))
        listOf("42", "left#42", "right#7").forEach { id ->
            val (partition, fid) = QwenNoteDeviceMappings.parseFileId(id)!!
            assertEquals(id, QwenNoteDeviceMappings.fileId(partition, fid))
        }
        listOf("042", "0", "-5", "", "left#", "4x", "99999999999999999999").forEach { assertNull(it, QwenNoteDeviceMappings.parseFileId(it)) }
    }
}
