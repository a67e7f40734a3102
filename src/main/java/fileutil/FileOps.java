package fileutil;

import java.io.File;
import java.io.IOException;

public class FileOps {
    /** True when path is a directory afterwards, and writable too when mustBeWritable. */
    public static boolean mkdirs(String path, boolean mustBeWritable) {
        File dir = new File(path);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir.isDirectory() && (!mustBeWritable || dir.canWrite());
    }

    public static boolean isDirectory(String path) {
        return path != null && new File(path).isDirectory();
    }

    /** Creates the file and its parent directories if missing; true when it is a file afterwards. */
    public static boolean createFile(String path) {
        File file = new File(path);
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory()) {
                parent.mkdirs();
            }
            file.createNewFile();
        } catch (IOException e) {
            return false;
        }
        return file.isFile();
    }

    /** True when path lies inside the directory dir. */
    public static boolean isUnder(String path, String dir) {
        try {
            String dirPath = new File(dir).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }
}
