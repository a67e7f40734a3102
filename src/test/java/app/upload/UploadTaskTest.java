/*
 * Checks that UploadTask.nextFragment reads a fragment whose byte offset is 2^31, one past the
 * largest int, and returns its index and data.
 */
package app.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadTaskTest {

    @Test
    public void nextFragmentReadsPastTwoGigabytes() throws Exception {
        File file = File.createTempFile("upload", ".bin");
        file.deleteOnExit();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // A sparse file whose only data, bytes 7, 8 and 9, sits at offset 2^31, the start of
            // fragment 2048 with 1 MiB fragments (2048 × 2^20 = 2^31).
            raf.seek(1L << 31);
            raf.write(new byte[] {7, 8, 9});
        }
        UploadTask task = new UploadTask(file.getPath());
        task.fragSize = 1 << 20;
        // Marks the fragments before 2048 as uploaded, so the next fragment expected is 2048.
        task.uploadedFrags.set(0, 2048);

        UploadTask.FragmentData fragment = task.nextFragment();
        file.delete();

        assertEquals(2048, fragment.index);
        assertArrayEquals(new byte[] {7, 8, 9}, fragment.data);
    }
}
