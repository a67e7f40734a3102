/*
 * Tests FileUploadRequestBody.writeTo: the bytes reaching the sink equal the file's bytes, and the
 * progress callback gets each new percent once, ending at 100.
 */
package app.net.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import okio.Buffer;
import org.junit.Test;

public class FileUploadRequestBodyTest {

    /**
     * Collects every percent in order; the lambda returns Unit because the callback is a Kotlin
     * function type.
     */
    private static List<Integer> upload(File file, Buffer sink) throws Exception {
        List<Integer> progress = new ArrayList<>();
        new FileUploadRequestBody(file, percent -> {
            progress.add(percent);
            return Unit.INSTANCE;
        }).writeTo(sink);
        return progress;
    }

    @Test
    public void streamsWholeFileAndReportsEachNewPercentOnce() throws Exception {
        byte[] data = new byte[200000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        File file = File.createTempFile("upload", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), data);
        Buffer sink = new Buffer();

        List<Integer> progress = upload(file, sink);

        assertArrayEquals(data, sink.readByteArray());
        // These values fit 65536-byte steps over 200000 bytes: 65536, 131072 and 196608 bytes are
        // 32.8%, 65.5% and 98.3%, truncated, then 100 at the end.
        assertEquals(List.of(32, 65, 98, 100), progress);
    }

    @Test
    public void emptyFileReportsDone() throws Exception {
        File file = File.createTempFile("upload", ".bin");
        file.deleteOnExit();

        // An empty file writes nothing yet still reports 100 once.
        assertEquals(List.of(100), upload(file, new Buffer()));
    }
}
