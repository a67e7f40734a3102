/*
 * Reports whether the partition holding the app data directory has at least 500 MB free. StatFs
 * supplies the block counts and DiskInfo turns them into megabytes. Any exception during the check
 * counts as enough space, so a failed query never blocks the caller.
 */
package app.storage;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;

public final class DiskSpaceChecker {

    public static final class DiskInfo {
        public final String name;
        public final long totalMB;
        public final long availableMB;
        public final long freeMB;

        /**
         * Counts arrive in blocks and in the order total, free, available. Each is multiplied by
         * blockSize and divided twice by 1024, truncating at each step: 200000 free blocks of 4096
         * bytes give 819200000 bytes, then 800000 KB, then 781 MB.
         */
        public DiskInfo(String name, long total, long free, long available, long blockSize) {
            this.name = name;
            this.totalMB = (total * blockSize) / 1024 / 1024;
            this.availableMB = (available * blockSize) / 1024 / 1024;
            this.freeMB = (free * blockSize) / 1024 / 1024;
        }

        @Override
        public String toString() {
            return "DiskInfo{" +
                    "name='" + name + '\'' +
                    ", totalMB='" + totalMB + '\'' +
                    ", availableMB='" + availableMB + '\'' +
                    ", freeMB='" + freeMB + '\'' +
                    '}';
        }
    }

    public static boolean isDiskSpaceEnough() {
        try {
            final int SD_CARD_MIN_AVALIABLE_SIZE = 500;
            final File path = Environment.getDataDirectory();
            StatFs statfs = new StatFs(path.getPath());
            long blockSize = statfs.getBlockSizeLong();
            long blockCount = statfs.getBlockCountLong();
            long availableCount = statfs.getAvailableBlocksLong();
            long freeCount = statfs.getFreeBlocksLong();
            String dataDir;
            try {
                dataDir = path.getCanonicalPath();
            } catch (IOException e) {
                dataDir = path.getAbsolutePath();
            }
            DiskInfo diskInfo = new DiskInfo(dataDir, blockCount, freeCount, availableCount, blockSize);
            // The threshold is tested against availableMB, which StatFs counts excluding reserved
            // blocks, rather than freeMB.
            if (diskInfo.availableMB < SD_CARD_MIN_AVALIABLE_SIZE) {
                return false;
            }
            return true;

        } catch (final Exception e) {
            return true;
        }
    }

}
