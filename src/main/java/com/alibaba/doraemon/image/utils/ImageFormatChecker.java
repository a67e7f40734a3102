/*
 * Reads an image's format from its first bytes, and whether a PNG is interlaced (Adam7), which
 * needs the whole image in memory to decode.
 */
package com.alibaba.doraemon.image.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Each check reads at most the first 29 bytes. A format is skipped when fewer bytes were read than
 * its signature needs.
 */
public class ImageFormatChecker {
    /**
     * 29 bytes are enough to reach the PNG interlace byte at offset 28.
     */
    private static final int HEADER_SIZE = 29;

    /** Reads the header and resets a stream that supports mark, so it can be read again. */
    public static ImageFormat getImageFormat(InputStream input) throws IOException {
        byte[] header = new byte[HEADER_SIZE];
        // A stream without mark support loses the header bytes, and the caller has to reopen it to
        // read the image.
        if (input.markSupported()) {
            input.mark(HEADER_SIZE);
        }
        int count = readFully(input, header);
        if (input.markSupported()) {
            input.reset();
        }
        return getImageFormat(header, count);
    }

    public static ImageFormat getImageFormat(String path) {
        byte[] header = new byte[HEADER_SIZE];
        // A missing or unreadable file gives UNKNOWN instead of an exception.
        try (InputStream input = new FileInputStream(path)) {
            return getImageFormat(header, readFully(input, header));
        } catch (IOException e) {
            return ImageFormat.UNKNOWN;
        }
    }

    /** A PNG whose IHDR interlace byte (offset 28) is 1. */
    public static boolean isADAM7Png(String path) {
        byte[] header = new byte[HEADER_SIZE];
        try (InputStream input = new FileInputStream(path)) {
            int count = readFully(input, header);
            // count >= HEADER_SIZE ensures that offset 28 was actually read and not left at its
            // zero default.
            return getImageFormat(header, count) == ImageFormat.PNG && count >= HEADER_SIZE && header[28] == 1;
        } catch (IOException e) {
            return false;
        }
    }

    private static int readFully(InputStream input, byte[] buffer) throws IOException {
        int count = 0;
        while (count < buffer.length) {
            // read may return fewer bytes than asked, so the loop runs until the buffer is full or
            // the stream ends.
            int read = input.read(buffer, count, buffer.length - count);
            if (read < 0) {
                break;
            }
            count += read;
        }
        return count;
    }

    private static ImageFormat getImageFormat(byte[] h, int count) {
        // Formats are checked in a fixed order, JPEG first. Each check compares bytes only after
        // count shows they were read.
        if (count >= 3 && (h[0] & 0xff) == 0xff && (h[1] & 0xff) == 0xd8 && (h[2] & 0xff) == 0xff) {
            return ImageFormat.JPEG;
        }
        if (count >= 8 && (h[0] & 0xff) == 0x89 && h[1] == 'P' && h[2] == 'N' && h[3] == 'G'
                && h[4] == 0x0d && h[5] == 0x0a && h[6] == 0x1a && h[7] == 0x0a) {
            return ImageFormat.PNG;
        }
        // Only the first four bytes are compared, although six must have been read.
        if (count >= 6 && h[0] == 'G' && h[1] == 'I' && h[2] == 'F' && h[3] == '8') {
            return ImageFormat.GIF;
        }
        // Bytes 4 to 7 are not compared.
        if (count >= 12 && h[0] == 'R' && h[1] == 'I' && h[2] == 'F' && h[3] == 'F'
                && h[8] == 'W' && h[9] == 'E' && h[10] == 'B' && h[11] == 'P') {
            return ImageFormat.WEBP;
        }
        if (count >= 2 && h[0] == 'B' && h[1] == 'M') {
            return ImageFormat.BMP;
        }
        return ImageFormat.UNKNOWN;
    }
}
