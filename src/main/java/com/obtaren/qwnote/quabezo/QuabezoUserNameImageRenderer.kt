/*
 * Renders a user name as white text on a black 192x32 RGB_565 bitmap, writes it as a 16-bit
 * bitfields BMP to a fixed file in the app's files directory, and returns the file path with its
 * lowercase hex MD5. render drives the whole flow: it needs a context from ConnectionEnv, then
 * calls drawText to paint the bitmap, writeBmp to serialize it, and calculateMd5 over the finished
 * file. The bitmap is recycled on every exit from render. Each call overwrites the same file, so a
 * returned path only ever holds the latest render. Any IO or digest failure yields null rather
 * than a partial result.
 */
package com.obtaren.qwnote.quabezo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.obtaren.qwnote.iot.connection.ConnectionEnv
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * 渲染器，负责把用户名文本绘制为 BMP 文件并计算内容 MD5。
 *
 * 渲染参数：
 *  - 图像尺寸固定 192x32，RGB_565。
 *  - 黑底白字，文本水平、垂直居中，超长自动截断加 ...；输出到 filesDir/usrinfo.bmp。
 *  - 通过手动写入BMP文件头和颜色掩码来生成BMP文件。
 */
object QuabezoUserNameImageRenderer {
    /**
     * 渲染用户名并写入 BMP 文件。
     *
     * 计算逻辑：
     *  文件写入调用 writeBmp 手动构造 BMP 头、颜色掩码及像素数据。
     *  最后通过 calculateMd5 计算生成文件的MD5值。
     *
     * @param name 原始用户名。
     * @return 渲染结果（路径 + MD5）；context 为空、写入失败或 MD5 计算失败时为 null。
     */
    fun render(name: String): QuabezoUserNameImage? {
        // Returns before the bitmap is created, so nothing needs recycling on this path.
        val context = ConnectionEnv.context() ?: run {
            QuabezoTraceUtils.i("QuabezoUserNameImage", "[render] context is null")
            return null
        }

        // writeBmp and drawText repeat these dimensions instead of reading them from the bitmap,
        // so all three places must change together.
        val width = 192
        val height = 32
        val bitmap =
            Bitmap.createBitmap(
                width,
                height,
                Bitmap.Config.RGB_565
            )
        // The outer try exists so that finally recycles the bitmap after every return below,
        // including the null ones.
        try {
            val imageFile: File
            try {
                drawText(bitmap, name)
                imageFile =
                    File(context.filesDir, "usrinfo.bmp")
                // use closes the stream before calculateMd5 reopens the file, so the digest covers
                // every written byte.
                FileOutputStream(imageFile).use { stream ->
                    writeBmp(
                        bitmap,
                        stream
                    )
                }
            } catch (e: IOException) {
                QuabezoTraceUtils.i(
                    "QuabezoUserNameImage",
                    "[render] image write failed: ${e.message}"
                )
                return null
            }
            // A digest failure returns null even though the file on disk was already replaced.
            val md5 =
                calculateMd5(imageFile) ?: return null
            return QuabezoUserNameImage(
                imageFile.absolutePath,
                md5
            )
        } finally {
            bitmap.recycle()
        }
    }

    /**
     * 把Bitmap内容写入BMP写出流。
     *
     * 写入 文件头（14字节）+ DIB（40字节）+ 颜色掩码（12字节）+ 像素数据（192*32*2字节）。
     * 颜色掩码使用 RGB565（0xF800 r、0x07E0 g、0x001F b）。
     */
    private fun writeBmp(bitmap: Bitmap, stream: FileOutputStream) {
        val width = 192
        val height = 32

        val headerSize = 14
        val dibHeaderSize = 40
        val paletteSize = 12  // RGB565 使用 3 个掩码（R/G/B）
        // 14 + 40 + 12 = 66, the offset of the first pixel byte.
        val dataOffset = headerSize + dibHeaderSize + paletteSize
        // Each row is 192 * 2 = 384 bytes, already a multiple of 4, so rowPadding is 0,
        // pixelDataSize is 12288 and fileSize is 12354.
        val rowPadding = (4 - width * 2 % 4) % 4  // 每行补齐到 4 字节
        val pixelDataSize = (width * 2 + rowPadding) * height  // width * 2 字节/像素（16bpp）
        val fileSize = dataOffset + pixelDataSize

        val byteBufferHeader = ByteBuffer.allocate(headerSize).order(ByteOrder.LITTLE_ENDIAN)
        // The file header holds "BM", the total size, one zero int covering both reserved shorts,
        // then the pixel offset, all little-endian as BMP requires.
        byteBufferHeader.put('B'.code.toByte())
        byteBufferHeader.put('M'.code.toByte())
        byteBufferHeader.putInt(fileSize)
        byteBufferHeader.putInt(0)
        byteBufferHeader.putInt(dataOffset)
        val bufferArrayHeader = byteBufferHeader.array()

        val byteBufferInfo = ByteBuffer.allocate(dibHeaderSize).order(ByteOrder.LITTLE_ENDIAN)
        // The DIB fields follow in order: header size, width, height, planes, bits per pixel,
        // compression, image size, two resolutions, then zero colors-used and important-colors.
        byteBufferInfo.putInt(dibHeaderSize)
        byteBufferInfo.putInt(width)
        // A negative height marks the rows as top-down, which is why the loop below writes row 0
        // first.
        byteBufferInfo.putInt(-height)  // 自上而下
        byteBufferInfo.putShort(1.toShort())
        byteBufferInfo.putShort(16.toShort())
        byteBufferInfo.putInt(3)   // BI_BITFIELDS
        byteBufferInfo.putInt(pixelDataSize)
        byteBufferInfo.putInt(2835)
        byteBufferInfo.putInt(2835)
        byteBufferInfo.putInt(0)
        byteBufferInfo.putInt(0)
        val bufferArrayInfo = byteBufferInfo.array()

        val byteBufferPalette = ByteBuffer.allocate(paletteSize).order(ByteOrder.LITTLE_ENDIAN)
        // With compression 3, these three ints tell readers which bits of each 16-bit pixel hold
        // red, green and blue.
        byteBufferPalette.putInt(0xF800) // red mask
        byteBufferPalette.putInt(0x07E0) // green mask
        byteBufferPalette.putInt(0x001F) // blue mask
        val bufferArrayPalette = byteBufferPalette.array()

        stream.write(bufferArrayHeader)
        stream.write(bufferArrayInfo)
        stream.write(bufferArrayPalette)

        val argbPixels = IntArray(width * height)
        // getPixels returns ARGB_8888 ints even from an RGB_565 bitmap, so each pixel is repacked
        // below.
        bitmap.getPixels(argbPixels, 0, width, 0, 0, width, height)

        val pixelsBytes = ByteArray(width * 2)

        for (row in 0 until height) {
            var index = 0
            for (col in 0 until width) {
                val pixel = argbPixels[row * width + col]
                // Keeps the top 5, 6 and 5 bits of red, green and blue; white 0xFFFFFFFF gives r
                // 31, g 63, b 31 and packs to 0xFFFF, while black packs to 0.
                val r = (pixel shr 19) and 0x1F
                val g = (pixel shr 10) and 0x3F
                val b = (pixel shr 3) and 0x1F
                val rgb565 = (r shl 11) or (g shl 5) or b

                // The low byte goes first, matching the little-endian layout that the masks
                // assume.
                pixelsBytes[index++] = (rgb565 and 0xFF).toByte()
                pixelsBytes[index++] = (rgb565 shr 8).toByte()
            }
            // 填充行尾对齐
            while (index < pixelsBytes.size) {
                pixelsBytes[index++] = 0
            }
            // Every row buffer written is 384 bytes; at width 192 the padding loop adds nothing,
            // because index already equals the array size.
            stream.write(pixelsBytes)
        }
    }

    /**
     * 计算并返回 BMP 文件的 MD5 摘要。
     *
     * 计算方法：
     *  读文件流，逐块填充8KB缓冲区再update到MessageDigest中。
     *
     * @return 小写十六进制 MD5 的字符串，IO 异常或 MD5 不可用时返回 null。
     */
    fun calculateMd5(imageFile: File) : String? {
        return try {
            val digest = MessageDigest.getInstance("MD5")
            imageFile.inputStream().use { input ->
                val buffer = ByteArray(8 * 1024)
                while (true) {
                    // read returns -1 only at end of stream, and a zero-length read just updates
                    // the digest with nothing.
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // MD5 yields 16 bytes, so the result is always 32 hex characters.
            toHex(digest.digest())
        } catch (e: IOException) {
            QuabezoTraceUtils.i("QuabezoUserNameImage", "[calculateMd5] read failed: ${e.message}")
            null
        } catch (e: NoSuchAlgorithmException) {
            QuabezoTraceUtils.i("QuabezoUserNameImage", "[calculateMd5] MD5 unavailable: ${e.message}")
            null
        }
    }

    private val hexDigits = "0123456789abcdef".toCharArray()

    private fun toHex(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Masking with 0xFF undoes sign extension, so byte -1 becomes 255 and prints as "ff",
            // and 0xAB splits into the digits a and b.
            val v = b.toInt() and 0xFF
            sb.append(hexDigits[v ushr 4])
            sb.append(hexDigits[v and 0x0F])
        }
        return sb.toString()
    }

    /**
     * 将用户名文本绘制到Canvas中。
     *
     * 计算逻辑：
     *  先校验画布可用宽度（192），若文本超宽则按字符截断并追加 "..."。
     *  再按画布高度居中计算 Y 坐标，按画布宽度居中计算 X 坐标。
     */
    private fun drawText(bitmap: Bitmap, name: String) {
        val canvas = Canvas(bitmap)
        val textPaint = Paint()
        textPaint.isAntiAlias = true
        textPaint.isDither = true
        textPaint.isFilterBitmap = true
        textPaint.textSize = 24f
        textPaint.color = Color.WHITE
        textPaint.textAlign = Paint.Align.LEFT

        // Clears the whole bitmap to black first, so only the drawn text differs from the
        // background in the file.
        canvas.drawColor(Color.BLACK)

        val availableWidth = 192f
        // An empty name measures 0 and is drawn as nothing.
        val displayText = if (textPaint.measureText(name) <= availableWidth) {
            name
        } else {
            val ellipsis = "..."
            val ellipsisWidth = textPaint.measureText(ellipsis)
            val builder = StringBuilder()
            var index = 0
            while (index < name.length) {
                val ch = name[index]
                // The first character whose prefix plus "..." exceeds 192 ends the loop, so no
                // later characters are tried; if even the first character does not fit, only "..."
                // is drawn.
                val nextWidth = textPaint.measureText(builder.toString() + ch)
                if (nextWidth + ellipsisWidth <= availableWidth) {
                    builder.append(ch)
                    index += 1
                } else {
                    break
                }
            }
            builder.append(ellipsis).toString()
        }

        val textWidth = textPaint.measureText(displayText)
        val metrics = textPaint.fontMetrics
        val textHeight = metrics.bottom - metrics.top
        // Truncated text is at most 192 wide, so startX is never negative.
        val startX = (192 - textWidth) / 2
        // top is negative because it lies above the baseline, so subtracting it moves the baseline
        // down; for example, top -25 and bottom 6 give a height of 31 and a baseline of 0.5 + 25 =
        // 25.5, which centres the whole glyph box.
        val startY = (32 - textHeight) / 2 - metrics.top
        canvas.drawText(displayText, startX, startY, textPaint)
    }
}
