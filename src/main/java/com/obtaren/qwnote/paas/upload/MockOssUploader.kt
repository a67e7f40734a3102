/*
 * Stands in for OSS by copying the source to a local file whose path is target.objectName,
 * reporting percent progress as it goes. Completion is always called before upload returns, on the
 * caller's thread.
 */
package com.obtaren.qwnote.paas.upload

import com.obtaren.qwnote.rpc.upload.OssUploadError
import com.obtaren.qwnote.rpc.upload.OssUploadTarget
import com.obtaren.qwnote.rpc.upload.OssUploader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

class MockOssUploader : OssUploader {
    override fun upload(
        filePath: String,
        target: OssUploadTarget,
        progress: (Int) -> Unit,
        completion: (OssUploadError?) -> Unit,
    ) {
        val source = File(filePath)
        if (!source.isFile) {
            completion(OssUploadError(ERROR_FILE_MISSING, "mock upload source is missing"))
            return
        }
        // The object name is used as a local file path.
        val targetFile = File(target.objectName)
        val parent = targetFile.parentFile
        // parentFile is null when the object name has no directory part, as in "a.m4a".
        if (parent == null || (!parent.exists() && !parent.mkdirs())) {
            completion(OssUploadError(ERROR_DIRECTORY, "mock upload directory is unavailable"))
            return
        }
        // Only the size is compared, so an existing file of equal length reports 100 and success
        // without a copy.
        if (targetFile.isFile && targetFile.length() == source.length()) {
            progress(100)
            completion(null)
            return
        }
        try {
            copyWithProgress(source, targetFile, progress)
            completion(null)
        } catch (error: IOException) {
            completion(OssUploadError(ERROR_IO, error.message ?: "mock upload failed"))
        }
    }

    private fun copyWithProgress(source: File, target: File, progress: (Int) -> Unit) {
        // The floor of 1 avoids dividing by zero. An empty source reads -1 at once, and no
        // progress is ever reported.
        val total = source.length().coerceAtLeast(1L)
        FileInputStream(source).use { input ->
            FileOutputStream(target, false).use { output ->
                val buffer = ByteArray(BUFFER_SIZE)
                var copied = 0L
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    if (count == 0) continue
                    output.write(buffer, 0, count)
                    copied += count
                    // For a 200000-byte file read in full 65536-byte buffers, progress reports 32,
                    // 65, 98 and then 100.
                    progress(((copied * 100L) / total).toInt().coerceIn(0, 100))
                }
                // Flushes the data to disk before completion reports success.
                output.fd.sync()
            }
        }
    }

    companion object {
        private const val BUFFER_SIZE = 64 * 1024
        private const val ERROR_FILE_MISSING = "mock_upload_file_missing"
        private const val ERROR_DIRECTORY = "mock_upload_directory"
        private const val ERROR_IO = "mock_upload_io"
    }
}
