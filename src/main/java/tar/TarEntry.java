package tar;

import java.io.File;

/** One entry of a tar archive: a file written under a name, or an entry read back. */
public class TarEntry {
    final File file;
    private final String name;
    private final boolean directory;

    public TarEntry(File file, String name) {
        this(file, name, file.isDirectory());
    }

    TarEntry(File file, String name, boolean directory) {
        this.file = file;
        this.name = name;
        this.directory = directory;
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return directory;
    }
}
