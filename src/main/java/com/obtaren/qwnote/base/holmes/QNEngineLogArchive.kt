/*
 * Builds a diagnostic zip that nests two archives: the given holmes file as "holmes.zip", and a
 * zip of regular files under an engine log root whose modification time falls within a range as
 * "mcs.zip". Each engine file is first copied to a temporary snapshot, capped at the size seen
 * when it was opened, so growth during archiving does not change what is stored. A file that
 * shrinks or fails to read is skipped with a warning. Temporary files sit next to the target and
 * are deleted even when a step throws.
 */
package com.obtaren.qwnote.base.holmes

import com.obtaren.qwnote.base.api.QNTrace
import java.io.BufferedOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

internal object QNEngineLogArchive {
    fun pack(
        holmes: File,
        target: File,
        engineRoot: File?,
        range: LongRange
    ) {
        // With a null or non-directory root the candidate list is empty, and "mcs.zip" is still
        // written as an empty archive; range is checked against lastModified in epoch
        // milliseconds, with both ends inclusive.
        val canonicalRoot = engineRoot?.canonicalFile
        // Entries whose canonical path differs from the absolute one (symlinks) are skipped.
        val candidates = canonicalRoot
            ?.takeIf { it.isDirectory }
            ?.walkTopDown()
            ?.onEnter { directory -> directory.canonicalFile == directory.absoluteFile }
            ?.filter { file ->
                file.isFile &&
                    file.canonicalFile == file.absoluteFile &&
                    file.lastModified() in range
            }
            ?.toList()
            ?: emptyList()
        // The intermediate zip is created in the target's directory, and the finally below removes
        // it whether packing succeeds or throws.
        val engineZip = File.createTempFile("engine_archive_", ".zip", target.parentFile)
        try {
            writeSnapshotZip(engineZip, candidates, canonicalRoot)
            // Entries are written in a fixed order, holmes first and engine second, each copied
            // whole through an 8 KB buffered stream.
            ZipOutputStream(BufferedOutputStream(FileOutputStream(target), 8192)).use { zip ->
                zip.putNextEntry(ZipEntry("holmes.zip"))
                holmes.inputStream().use { input -> input.copyTo(zip) }
                zip.closeEntry()

                zip.putNextEntry(ZipEntry("mcs.zip"))
                engineZip.inputStream().use { input -> input.copyTo(zip) }
                zip.closeEntry()
            }
        } finally {
            engineZip.delete()
        }
    }

    private fun writeSnapshotZip(zipFile: File, files: List<File>, engineLogRoot: File?) {
        ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile), 8192)).use { zip ->
            files.forEach { source ->
                val snapshot = File.createTempFile("engine_log_", ".tmp", zipFile.parentFile)
                try {
                    try {
                        FileInputStream(source).use { input ->
                            // Copy only the length seen when the file was opened.
                            val length = input.channel.size()
                            BufferedOutputStream(FileOutputStream(snapshot), 8192).use { output ->
                                val buffer = ByteArray(8192)
                                var remaining = length
                                while (remaining > 0L) {
                                    // Each read asks for at most what is left, so a 10,000-byte
                                    // file is copied as 8,192 and then 1,808 bytes, and bytes
                                    // appended later are never read.
                                    val read = input.read(
                                        buffer,
                                        0,
                                        minOf(buffer.size.toLong(), remaining).toInt()
                                    )
                                    // A file truncated after opening ends before its length is
                                    // reached; the EOFException is caught below like any
                                    // IOException, so that file is left out of the zip.
                                    if (read < 0) {
                                        throw EOFException("Engine log rotated during snapshot")
                                    }
                                    output.write(buffer, 0, read)
                                    remaining -= read.toLong()
                                }
                            }
                        }
                    } catch (error: IOException) {
                        QNTrace.w(
                            "clientlog",
                            "QNEngineLogArchive",
                            "Engine log snapshot skipped: ${error.javaClass.simpleName}"
                        )
                        // Returning from the lambda skips only this file, and the enclosing
                        // finally still deletes its snapshot.
                        return@forEach
                    }
                    // The non-null assertion holds because files is non-empty only when pack
                    // walked an existing root; a file at root/a/b.log becomes the entry "a/b.log",
                    // with forward slashes on any platform.
                    val relative = source.relativeTo(engineLogRoot!!)
                    zip.putNextEntry(ZipEntry(relative.invariantSeparatorsPath))
                    snapshot.inputStream().use { input -> input.copyTo(zip) }
                    zip.closeEntry()
                } finally {
                    // Each snapshot is removed after its bytes go into the zip or after a skip, so
                    // at most one snapshot file exists at a time.
                    snapshot.delete()
                }
            }
        }
    }
}
