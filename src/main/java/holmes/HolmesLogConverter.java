/*
 * Converts binary .holmes log files under a folder tree into plain-text files, keeping only
 * records whose time falls in a given range. convertFolder checks the folder and normalises the
 * module filter, and convertDirectory walks the tree. For each file, convertDirectory reads record
 * blocks one after another and hands each block to writeEntries. writeEntries routes records to
 * per-module sinks, which getOutputSink opens lazily and caches in a map that lives for one source
 * file. Each source file is deleted once it has been processed, whether or not conversion
 * succeeded.
 */
package holmes;

import android.util.Log;

import com.alibaba.android.dingtalkbase.utils.TraceUtils;
import com.alibaba.doraemon.utils.StringUtils;

import app.archive.ChunkIndexParser;
import app.archive.SeekableFile;
import app.file.FileUtils2;
import app.records.Record;
import fileutil.FileOps;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import okio.BufferedSink;
import okio.Okio;
import okio.Sink;

public final class HolmesLogConverter {
    /**
     * Recurses into subdirectories. Each .holmes file gets its own sink map, so outputs never mix
     * between source files.
     */
    public static void convertDirectory(long start, long end, String folder, List<String> modules) {
        File rootFolder = new File(folder);
        File[] files = rootFolder.listFiles();
        if (files != null && files.length != 0) {
            for (File file : files) {
                if (file != null && !file.equals(rootFolder)) {
                    String name = file.getName();
                    if (file.isDirectory()) {
                        convertDirectory(start, end, file.getAbsolutePath(), modules);
                    } else if (name.endsWith(".holmes")) {
                        String holmesPath = file.getAbsolutePath();
                        TraceUtils.trace("Holmes", "", "convertHolmesToText, start=" + start + ", end=" + end + ", holmes=" + holmesPath);
                        // For example, /logs/a.holmes gives the prefix /logs/a, and outputs such
                        // as /logs/a-all.txt or /logs/a-net.txt.
                        String textFilePrefix = holmesPath.substring(0, holmesPath.lastIndexOf(".holmes"));
                        HashMap<String, BufferedSink> sinks = new HashMap<>(modules != null ? modules.size() : 1);
                        try (RandomAccessFile ra = new RandomAccessFile(holmesPath, "r")) {
                            SeekableFile seekable = new SeekableFile(ra);
                            ChunkIndexParser holmes = new ChunkIndexParser(seekable);
                            // The first batch is whatever the parser finds for start. Its first
                            // record's time is traced only for diagnosis.
                            List<Record> records = holmes.findRecords(start);
                            long logTime = 0;
                            if (records != null && !records.isEmpty()) {
                                logTime = records.get(0).time;
                            }
                            TraceUtils.trace("Holmes", "", "findStartFirstBlock, logTime=" + logTime);
                            // Each pass writes the current batch, then scans forward for the next
                            // block header. The loop ends when no usable block follows.
                            while (records != null && !records.isEmpty()) {
                                writeEntries(start, end, records, textFilePrefix, sinks, modules);
                                List<Record> next = Collections.emptyList();
                                // scan forward for the next block header and read that block
                                while (true) {
                                    SeekableFile input = holmes.reader;
                                    // Scanning stops when four or fewer bytes remain. For example,
                                    // with length 100 it stops at position 96, since no full
                                    // header can follow.
                                    if (input.position >= input.length - 4L) {
                                        break;
                                    }
                                    byte[] header = new byte[4];
                                    // The read advances the underlying file, and position is
                                    // bumped by hand so the two stay in step for the bounds check
                                    // above.
                                    input.file.read(header);
                                    int marker = ByteBuffer.wrap(header, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                                    input.position += 4L;
                                    // A non-matching word is skipped in 4-byte steps, so a header
                                    // is only found at a 4-byte offset from where scanning began.
                                    if (marker != 1835822952) {
                                        continue;
                                    }
                                    LinkedList<Record> block = new LinkedList<>();
                                    int count = holmes.readEntries(block);
                                    // A block whose first record is at or after end ends the
                                    // conversion, as does an empty block. Later blocks are not
                                    // examined.
                                    if (!block.isEmpty() && count > 0 && block.getFirst().time < end) {
                                        next = block;
                                    }
                                    break;
                                }
                                records = next;
                            }
                        } catch (Exception ex) {
                            TraceUtils.trace("Holmes", "", "convertHolmesToText exception, holmesPath = " + holmesPath + ", exception = " + ex.getLocalizedMessage() + ", stack = " + Log.getStackTraceString(ex));
                        } finally {
                            // Sinks are flushed and closed even after an exception, and close
                            // errors are ignored so every sink gets its turn.
                            if (!sinks.isEmpty()) {
                                for (BufferedSink sink : sinks.values()) {
                                    if (sink != null) {
                                        try {
                                            sink.flush();
                                        } catch (IOException e) {
                                        } finally {
                                            try {
                                                sink.close();
                                            } catch (IOException e) {
                                            }
                                        }
                                    }
                                }
                                sinks.clear();
                            }
                        }
                        TraceUtils.trace("Holmes", "", "convertHolmesToText finish, holmes=" + holmesPath + ", module=" + modules);
                        // The source is deleted after both success and failure, so a file that
                        // failed to convert cannot be retried.
                        if (!StringUtils.isBlank(holmesPath)) {
                            FileUtils2.deleteFile(new File(holmesPath));
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens at most one sink per module for each source file. Okio.sink(File) does not append, so
     * an existing text file with the same name is overwritten. On an IOException null is returned
     * and nothing is cached, so the next record for that module tries again.
     */
    public static BufferedSink getOutputSink(String filePrefix, String module, final HashMap<String, BufferedSink> cache) {
        BufferedSink sink = cache.get(module);
        if (sink == null) {
            String outputFilePath = filePrefix + "-" + module + ".txt";
            try {
                File output = new File(outputFilePath);
                if (output.exists() || output.createNewFile()) {
                    Sink ioSink = Okio.sink(output);
                    sink = Okio.buffer(ioSink);
                    cache.put(module, sink);
                }
            } catch (IOException e) {
                TraceUtils.trace("Holmes", "", "getModuleOutput exception, outputFilePath = " + outputFilePath + ", exception = " + e.getLocalizedMessage() + ", stack = " + Log.getStackTraceString(e));
                return null;
            }
        }
        return sink;
    }

    /**
     * Bounds are inclusive. With no module filter, every record goes to the "all" file. With a
     * filter, only listed modules are written, each to its own file, and the rest are dropped. An
     * exception stops the remaining records of this segment but not later segments.
     */
    public static void writeEntries(long start, long end, List<Record> segment, final String filePrefix, final HashMap<String, BufferedSink> cache, final List<String> modules) {
        try {
            for (Record rec : segment) {
                long logTime = rec.time;
                if (logTime >= start && logTime <= end) {
                    BufferedSink sink = null;
                    if (modules == null) {
                        sink = getOutputSink(filePrefix, "all", cache);
                    } else if (modules.contains(rec.module)) {
                        sink = getOutputSink(filePrefix, rec.module, cache);
                    }
                    if (sink != null) {
                        // The record's text is written as is, with no separator added between
                        // records.
                        String logLine = rec.toString();
                        sink.writeString(logLine, StandardCharsets.UTF_8);
                    }
                }
            }
        } catch (Exception e) {
            TraceUtils.trace("Holmes", "", "outputToTextFile exception, textFilePrefix = " + filePrefix + ", exception = " + e.getLocalizedMessage() + ", stack = " + Log.getStackTraceString(e));
        }
    }

    /**
     * Returns false only when the folder is missing. Null or empty varargs mean no module filter,
     * so everything goes to the "all" files.
     */
    public static boolean convertFolder(long start, long end, String rootFolder, String... modules) {
        if (!FileOps.isDirectory(rootFolder)) {
            TraceUtils.trace("Holmes", "PreciseUpload", "src folder not exists!");
            return false;
        }
        List<String> moduleList = null;
        if (modules != null && modules.length != 0) {
            moduleList = Arrays.asList(modules);
        }
        TraceUtils.trace("Holmes", "PreciseUpload", "doFolderConvert, moduleList=" + moduleList);
        convertDirectory(start, end, rootFolder, moduleList);
        return true;
    }
}
