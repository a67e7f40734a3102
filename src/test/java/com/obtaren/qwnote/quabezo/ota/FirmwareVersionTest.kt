/*
 * Checks isNewerFirmwareVersion, which compares dotted versions part by part as numbers. Also
 * checks that HttpQuabezoOtaPackageDownloader reports a failure when the server stops sending
 * partway through the body.
 */
package com.obtaren.qwnote.quabezo.ota

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class FirmwareVersionTest {
    @Test
    fun partsCompareAsNumbersAfterPrefixAndSuffixAreDropped() {
        // Once the V prefix and the -beta suffix are dropped, 80 beats 9, even though it sorts
        // before 9 as text.
        assertTrue(isNewerFirmwareVersion("1.6.9", "V1.6.80-beta"))
        assertFalse(isNewerFirmwareVersion("1.6.80", "1.6.9"))
        // An added zero part doesn't make a version newer, but an added 1 does.
        assertFalse(isNewerFirmwareVersion("1.2", "1.2.0"))
        assertTrue(isNewerFirmwareVersion("1.2", "1.2.1"))
    }

    @Test
    fun unparseableVersionsNeverCountAsNewer() {
        // An empty current version and a non-numeric part both give false rather than throwing.
        assertFalse(isNewerFirmwareVersion("", "2.0.0"))
        assertFalse(isNewerFirmwareVersion("1.0.0", "2.x"))
    }

    @Test
    fun aPackageDownloadThatStallsMidTransferFails() {
        // The server announces 100 bytes, sends 10 and then sends nothing more, so no end of
        // stream ends the download. The latch waits up to 20 seconds for onFailure.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            Thread {
                val socket = server.accept()
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n0123456789".toByteArray())
            }.start()
            val failed = CountDownLatch(1)
            HttpQuabezoOtaPackageDownloader().download("http://127.0.0.1:${server.localPort}/fw.bin",
                File.createTempFile("firmware", ".bin"), object : QuabezoOtaDownloadListener {
                    override fun onProgress(percent: Int) {}
                    override fun onSuccess(file: File) {}
                    override fun onFailure(message: String) { failed.countDown() }
                })
            assertTrue(failed.await(20, TimeUnit.SECONDS))
        }
    }
}
