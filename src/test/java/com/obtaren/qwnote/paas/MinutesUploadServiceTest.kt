/*
 * Runs MinutesUploadServiceImpl with the mock uploader and an inline executor, so both queued
 * uploads finish before the assertions. A file that does not exist must fail with
 * minutes_upload_invalid_file without stalling the queue. The next file must then be written with
 * identical bytes to the target's objectName, which the mock treats as a local path.
 */
package com.obtaren.qwnote.paas

import com.obtaren.qwnote.paas.upload.MinutesUploadCallback
import com.obtaren.qwnote.paas.upload.MinutesUploadFile
import com.obtaren.qwnote.paas.upload.MinutesUploadResult
import com.obtaren.qwnote.paas.upload.MinutesUploadServiceImpl
import com.obtaren.qwnote.paas.upload.MockOssUploader
import com.obtaren.qwnote.rpc.upload.OssUploadTarget
import java.io.File
import java.nio.file.Files
import java.util.concurrent.Executor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class MinutesUploadServiceTest {
    /**
     * Keeps the success result or the failure code of one upload; progress is ignored.
     */
    private class Outcome : MinutesUploadCallback {
        var result: MinutesUploadResult? = null
        var failure: String? = null
        override fun onProgress(progress: Int) = Unit
        override fun onSuccess(result: MinutesUploadResult) { this.result = result }
        override fun onFailure(code: String, message: String) { failure = code }
    }

    @Test
    fun queueMovesOnAfterARefusedFileAndUploadsTheNext() {
        val root = Files.createTempDirectory("upload").toFile()
        val audio = File(root, "a.m4a").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // A path under the temp root, so the uploaded copy can be read back and compared.
        val objectName = File(root, "bucket/a.m4a").path
        val target = OssUploadTarget("mock://oss", "mock", objectName, "id", "secret", "token", Long.MAX_VALUE)
        val service = MinutesUploadServiceImpl(MockOssUploader(), Executor { it.run() })

        val missing = Outcome()
        service.uploadOss(MinutesUploadFile(File(root, "none.m4a").path), target, missing)
        val uploaded = Outcome()
        // Same target as the refused file; remoteFileId is expected to equal objectName.
        service.uploadOss(MinutesUploadFile(audio.path), target, uploaded)

        assertEquals("minutes_upload_invalid_file", missing.failure)
        assertEquals(objectName, uploaded.result?.remoteFileId)
        assertArrayEquals(audio.readBytes(), File(objectName).readBytes())
    }
}
