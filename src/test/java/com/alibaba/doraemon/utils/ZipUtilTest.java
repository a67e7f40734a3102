/*
 * Fills a folder with a ".holmes" file and a ".tmp" file, packs it with ZipUtil.tarFolder keeping
 * only names that match the given suffix list, and unpacks the tar with unzipTar. tarFolder
 * returns an empty string on success. Unpacking recreates the folder under its own name, so the
 * kept file appears at dest/logs/a.holmes and the skipped one is absent.
 */
package com.alibaba.doraemon.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void tarFolderKeepsIncludedFilesAndUnpacksThem() throws Exception {
        File logs = tmp.newFolder("logs");
        try (FileOutputStream out = new FileOutputStream(new File(logs, "a.holmes"))) {
            out.write("line one\n".getBytes());
        }
        try (FileOutputStream out = new FileOutputStream(new File(logs, "b.tmp"))) {
            out.write("skip".getBytes());
        }
        // The "out" directory is not created beforehand, so tarFolder must create the parent of
        // the tar path.
        File tar = new File(tmp.getRoot(), "out/logs.tar");

        assertEquals("", ZipUtil.tarFolder(logs.getPath(), tar.getPath(), Arrays.asList(".holmes")));

        File dest = tmp.newFolder("dest");
        ZipUtil.unzipTar(tar, dest.getPath());
        assertEquals("line one\n", new String(Files.readAllBytes(new File(dest, "logs/a.holmes").toPath())));
        assertFalse(new File(dest, "logs/b.tmp").exists());
        // Writing the tar inside the folder being packed, with suffix "x", yields a non-empty
        // string instead of the empty one seen on success.
        assertTrue(ZipUtil.tarFolder(logs.getPath(), new File(logs, "in.tar").getPath(), Arrays.asList("x")).length() > 0);
    }
}
