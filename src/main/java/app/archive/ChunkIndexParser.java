/*
 * Indexes a file of tagged chunks and finds the records that cover a given time. The constructor
 * scans the whole file once and records where each chunk's size field sits. findRecords then
 * binary-searches that list, inflating a chunk with zlib and decoding its records through
 * BufferReader to compare their times. All reads go through the shared SeekableFile, whose
 * position field is advanced by hand after every raw read, so the file pointer and that field must
 * move together.
 */
package app.archive;

import android.util.Log;

import com.alibaba.android.dingtalkbase.utils.TraceUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.Inflater;

import app.records.DataRecord;
import app.records.MetaRecord;
import app.records.Record;

/**
 * 块索引分析者
 */
public final class ChunkIndexParser {
    public final SeekableFile reader;
    /**
     * Kept in the order the chunks were found; the binary search relies on their record times
     * rising in that order.
     */
    public final LinkedList<ChunkEntry> entries = new LinkedList<>();

    public static final class ChunkEntry {
        /**
         * Points at the four-byte size that precedes the compressed data, which is where
         * readEntries expects to start; the size argument is not stored.
         */
        public final long offset;

        public ChunkEntry(long off, long size) {
            offset = off;
        }
    }

    /**
     * 初始化
     *
     * @param reader 文件
     * @throws Exception > IOException
     */
    public ChunkIndexParser(SeekableFile reader) throws Exception {
        this.reader = reader;
        parseBoxes();
    }

    /**
     * 扫描文件中的数据块
     *
     * @throws Exception
     */
    public final void parseBoxes() throws Exception {
        long length = reader.length;
        if (length == 0) {
            return;
        }
        reader.seekTo(0);
        byte[] temp = new byte[4];
        // Stops once fewer than four bytes would remain past the current position.
        while (reader.position < reader.length - temp.length) {
            reader.file.read(temp);
            // Each four-byte step is read as a type word; words that do not match the chunk marker
            // only advance the scan by four bytes.
            int type = ByteBuffer.wrap(temp, 0, temp.length).order(ByteOrder.LITTLE_ENDIAN).getInt();
            reader.position += 4;
            if (type == 0x6d6c6f68) {
                // The offset is recorded before the size is read, so a later seek to it reads the
                // size again.
                long dataOffset = reader.position;
                reader.file.read(temp);
                int size = ByteBuffer.wrap(temp, 0, temp.length).order(ByteOrder.LITTLE_ENDIAN).getInt();
                reader.position += 4;
                // 记录块位置
                entries.add(new ChunkEntry(dataOffset, size));
                // A negative size is still recorded, but nothing is skipped, so the scan resumes
                // right after the size.
                if (size < 0) {
                    continue;
                }
                // 跳过块内容
                try {
                    // Moves past the compressed body so the next read lands on a type word; for
                    // example, size 100 at position 8 moves to 108.
                    reader.file.skipBytes(size);
                    reader.position += size;
                } catch (IOException e) {
                    TraceUtils.trace("Holmes", "", "skipBytes, exception = " + e.getLocalizedMessage() + ", stack = " + Log.getStackTraceString(e));
                }
            }
        }
        // Leaves the file at its start for later reads.
        reader.seekTo(0);
    }

    /**
     * 查找包含指定时间的记录
     *
     * @param nanoTime 时间
     * @return 记录
     * @throws Exception 异常
     */
    public final List<Record> findRecords(long nanoTime) throws Exception {
        /**
         * 如果为空
         */
        if (entries.isEmpty()) {
            return Collections.emptyList();
        }

        /**
         * 采用二分法来实现
         */
        int start = 0;
        // end is inclusive.
        int end = entries.size() - 1;
        int lastEnd = -1;
        LinkedList<Record> allRecords = null;
        while (end >= start) {
            int index = (end + start) / 2;
            // start and end move past index, so the range shrinks every step; this check only
            // guards against examining the same chunk twice in a row.
            if (index == lastEnd) {
                break;
            }
            ChunkEntry entry = entries.get(index);
            if (!reader.seekTo(entry.offset)) {
                allRecords = null;
            } else {
                allRecords = new LinkedList<>();
                readEntries(allRecords);
            }
            // A chunk that cannot be reached, or that yields no records, ends the search with an
            // empty list.
            if (allRecords == null || allRecords.isEmpty()) {
                return Collections.emptyList();
            }
            long firstTime = allRecords.isEmpty() ? -1 : allRecords.getFirst().time;
            long lastTime = allRecords.isEmpty() ? -1 : allRecords.getLast().time;
            // 如果命中，则直接返回
            if (firstTime <= nanoTime && lastTime >= nanoTime) {
                return allRecords;
            } else if (firstTime > nanoTime) {
                // The target is earlier than this chunk's first record, so the search narrows to
                // the lower half.
                end = index - 1;
            } else {
                // The target is later than this chunk's last record.
                start = index + 1;
            }
            lastEnd = index;
        }
        if (allRecords == null || allRecords.isEmpty()) {
            return Collections.emptyList();
        }
        // On a miss, returns the records of the last chunk examined instead of an empty list, so a
        // time that falls between two chunks yields whichever chunk the search ended on.
        return allRecords;
    }

    /**
     * 读取项目
     *
     * @param outputEntries 对象
     * @return 数目
     * @throws Exception 解析异常
     */
    public final int readEntries(LinkedList<Record> outputEntries) throws Exception {
        // Expects the file pointer at an entry offset: a four-byte little-endian compressed
        // length, followed by that many bytes of zlib data.
        byte[] temp = new byte[4];
        reader.file.read(temp);
        int size = ByteBuffer.wrap(temp, 0, temp.length).order(ByteOrder.LITTLE_ENDIAN).getInt();
        reader.position += 4;
        byte[] data;
        if (size <= 0) {
            return 0;
        } else {
            data = new byte[size];
            reader.file.read(data);
            reader.position += size;
        }
        Inflater decompresser = new Inflater();
        ByteArrayOutputStream bos = new ByteArrayOutputStream(size);
        try {
            decompresser.setInput(data, 0, size);
            byte[] buf = new byte[1024];
            // Inflates in 1024-byte steps until the stream signals its end.
            while (!decompresser.finished()) {
                int count = decompresser.inflate(buf);
                if (count == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
                    break;
                }
                bos.write(buf, 0, count);
            }
        } finally {
            decompresser.end();
        }
        bos.close();
        byte[] output = bos.toByteArray();
        BufferReader recordReader = new BufferReader(output);
        // Each record begins with eight bytes holding a block size and a type, and the loop needs
        // more than eight bytes left to start another record.
        while (recordReader.position < (recordReader.data == null ? 0 : recordReader.data.length) - 8) {
            int blockSize = recordReader.readInt();
            int recordType = recordReader.readInt();
            Record entry;
            switch (recordType) {
                case 0: {
                    DataRecord dataRecord = new DataRecord();
                    // Records are advanced by their own read methods, so each must consume exactly
                    // its own body.
                    dataRecord.read(recordReader);
                    entry = dataRecord;
                    break;
                }
                case 1: {
                    MetaRecord metaRecord = new MetaRecord();
                    metaRecord.read(recordReader);
                    entry = metaRecord;
                    break;
                }
                default:
                    // An unknown type stops decoding; records already added stay in the list.
                    return size;
            }
            outputEntries.addLast(entry);
        }
        // Returns the compressed size, not the number of records.
        return size;
    }
}
