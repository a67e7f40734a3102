/*
 * Wraps Commons Compress's TarArchiveInputStream: getNextEntry advances to the next header and
 * copies its name and directory flag into a TarEntry, and both read methods pull bytes of that
 * current entry straight from the wrapped stream.
 */
package tar;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import java.io.IOException;
import java.io.InputStream;

/** Reads a tar archive: getNextEntry moves to an entry, read returns that entry's data. */
public class TarInputStream extends InputStream {
    private final TarArchiveInputStream in;

    public TarInputStream(InputStream inputStream) {
        in = new TarArchiveInputStream(inputStream);
    }

    public TarEntry getNextEntry() throws IOException {
        TarArchiveEntry entry = in.getNextEntry();
        // Null means the archive has no more entries; the file stays null because a read entry has
        // no local file behind it.
        return entry == null ? null : new TarEntry(null, entry.getName(), entry.isDirectory());
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
