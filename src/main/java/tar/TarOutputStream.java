/*
 * Writes a tar file through a TarArchiveOutputStream over a buffered file stream. entryOpen
 * records whether an archive entry is open, so putNextEntry and close both end the current entry
 * first, and every write goes to whichever entry is open.
 */
package tar;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes a tar file; each entry's data follows putNextEntry and ends at the next entry or close. */
public class TarOutputStream extends OutputStream {
    private final TarArchiveOutputStream out;
    private boolean entryOpen;

    public TarOutputStream(File file) throws IOException {
        out = new TarArchiveOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        // POSIX mode stores names longer than the 100-character ustar field in PAX headers instead
        // of failing.
        out.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
        // Numbers too large for the octal header fields, such as sizes of 8 GiB or more, also go
        // into PAX headers rather than raising an error.
        out.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
    }

    public void putNextEntry(TarEntry entry) throws IOException {
        closeEntry();
        // This TarArchiveEntry takes its size from entry.file, so the bytes written before the
        // next entry or close must total that file's length, or closing the entry fails.
        out.putArchiveEntry(new TarArchiveEntry(entry.file, entry.getName()));
        entryOpen = true;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        closeEntry();
        out.close();
    }

    private void closeEntry() throws IOException {
        if (entryOpen) {
            out.closeArchiveEntry();
            entryOpen = false;
        }
    }
}
