/*
 * Tracks one file's upload: its path, length and derived media type, the server's answers, and two
 * bit sets of fragment indices, one for uploaded and one for in flight. updateFromResponse applies
 * a server response, setting fragSize and marking the confirmed prefix. After that, nextFragment
 * hands out unread fragments and markFragmentDone moves them from in flight to uploaded.
 * reportProgress, fail and the waiters pass the outcome on. reset clears both bit sets so
 * fragments go out again from index 0.
 */
package app.upload;

import android.os.SystemClock;
import android.text.TextUtils;

import app.logging.LogFileUploader.FileUploadRequest;
import app.logging.LwpLog;
import app.lwp.transport.LwpConnection;
import lombok.Getter;
import lombok.Setter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.BitSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public final class UploadTask {

    @Getter
    @Setter
    public int uploadType;

    @Getter
    @Setter
    public Integer bizCode;

    @Getter
    @Setter
    public Integer bizSubCode;

    @Getter
    @Setter
    public String fileId;

    @Getter
    @Setter
    public boolean resumable;

    @Getter
    @Setter
    public String extra;

    @Getter
    @Setter
    public String uploadUrl;

    //file path
    @Getter
    public final String filePath;
    /**
     * Read once in the constructor and overwritten by TaskFileObserver when the file changes.
     * Being volatile, the new size is visible to fragment reads on other threads.
     */
    @Getter
    volatile public long fileLength;
    @Getter
    public final String fileName;
    /**
     * Copy-on-write, so reportProgress and fail iterate a snapshot, and a listener added during a
     * callback is not called in that round.
     */
    public final CopyOnWriteArrayList<UploadListener> listeners;

    ///////////////////////////upload state////////////////////////////////////
    @Getter
    volatile public String uploadId = "-1";
    @Getter
    public boolean fastUpload = false;
    @Getter
    public boolean sliced = false;
    @Getter
    public volatile int fragSize;

    /**
     * Set from whole confirmed fragments in updateFromResponse and raised in reportProgress. It
     * can exceed fileLength, which is why progress is capped.
     */
    @Getter
    public volatile long uploadedSize = 0;
    /**
     * bit map for uploaded and uploading frag index
     */
    public volatile BitSet uploadedFrags;
    /**
     * Both bit sets are changed under the task's monitor in nextFragment, markFragmentDone and
     * reset.
     */
    public final BitSet inflightFrags;

    /**
     * task reset count
     */
    public volatile int resetCount = 0;

    /**
     * waiters for upload finish or failed
     */
    public final CopyOnWriteArrayList<LwpConnection> waiters = new CopyOnWriteArrayList<>();

    /**
     * These three are fixed at construction from the path: the extension after the last dot, the
     * code from getMediaType, and whether isUploadableType accepts that code.
     */
    public final String fileExtension;
    public final int mediaType;
    public final boolean isValidMedia;

    @Getter
    public int networkType = 0;

    @Getter
    public int rangeMode = 0;

    @Getter
    volatile public String sessionKey = "";

    volatile public boolean compressed = false;

    /** Resend/restart limit; null keeps UploadManager's defaults. */
    public Integer maxRetry;

    /** Leaves the crc32 part out of the upload's check-in request. */
    public boolean skipCrc;

    volatile public boolean stopped = false;

    ///////////////////////////////////////////////////////////////
    @Getter
    @Setter
    public String requestTag;

    public final ReentrantLock lock = new ReentrantLock();
    public final AtomicBoolean started = new AtomicBoolean(false);
    public final AtomicBoolean urlReady = new AtomicBoolean(false);

    // 异常信息
    @Setter
    @Getter
    public String serverMessage;

    /**
     * Read from elapsedRealtime when the task is built; logSummary subtracts it from firstByteTime
     * and failTime.
     */
    public final long startTime = SystemClock.elapsedRealtime();
    volatile public long sentBytes;
    volatile public long firstByteTime = 0;
    volatile public long failTime = 0;
    volatile public boolean failed = false;

    public final AtomicInteger counter = new AtomicInteger();

    public UploadTask(String filePath) {
        this.filePath = filePath;
        File file = new File(filePath);
        this.fileLength = file.length();
        this.fileName = file.getName();

        this.listeners = new CopyOnWriteArrayList<>();
        //init upload bitmap
        this.uploadedFrags = new BitSet();
        this.inflightFrags = new BitSet();

        this.fileExtension = UploadTools.getFileExtension(filePath);

        this.mediaType = UploadTools.getMediaType(filePath);
        this.isValidMedia = UploadTools.isUploadableType(mediaType);
    }

    /**
     * Returns the next fragment that is neither uploaded nor in flight, or null if there is none.
     */
    public final synchronized FragmentData nextFragment() throws IOException {
        // The bound is <=, so the index whose offset equals fileLength is also tried. For
        // fileLength 1000 and fragSize 500, indices 0, 1 and 2 are visited and index 2 yields
        // null. The long cast keeps i * fragSize from overflowing int, as with 5000 * 1,000,000.
        for (int i = 0; (long) i * this.fragSize <= this.fileLength; i++) {
            // The lowest index in neither set is chosen. A null result for it ends the search
            // without trying later indices.
            if (uploadedFrags.get(i) || inflightFrags.get(i))
                continue;

            int read = this.fragSize;
            long offset = (long) i * this.fragSize;
            byte[] data = null;
            if (offset < this.fileLength) {
                // For fileLength 1200 and fragSize 500, index 2 starts at 1000, and 1000 + 500
                // passes the end, so only 200 bytes are read. While stopped is set, this shorter
                // last fragment is not handed out.
                if (offset + this.fragSize > this.fileLength) {
                    if (stopped) {
                        return null;
                    }

                    // last fragment is shorter
                    read = (int) (this.fileLength - offset);
                }

                data = new byte[read];
                RandomAccessFile raf = new RandomAccessFile(new File(this.filePath), "r");
                raf.seek(offset);
                // A single read may return fewer bytes than asked for. The count check below then
                // gives null rather than a partial fragment.
                int readCount = raf.read(data);
                try {
                    raf.close();
                } catch (IOException e) {
                }

                if (readCount != read) {
                    LwpLog.logWarnFormatted("[upload] %s read frag size mismatch, except %d but %d, offset %d",
                            uploadId, read, readCount, offset);
                    data = null;
                }
            }

            if (data == null) {
                return null;
            }

            FragmentData ret = new FragmentData();
            ret.index = i;
            ret.data = data;

            // The index is marked while still holding the monitor, so a concurrent caller gets a
            // different one. A failed read leaves it unmarked, so the next call tries the same
            // index again.
            this.inflightFrags.set(i, true);
            return ret;
        }

        return null;
    }

    /**
     * Applies the state returned by the server to this task.
     */
    public final void updateFromResponse(FileUploadRequest fileUploadRequest) {
        //update sentBytes
        this.sentBytes = fileUploadRequest.sentSize;
        //update upload Id and url
        if (!TextUtils.isEmpty(fileUploadRequest.uploadId)) {
            // urlReady becomes true on the first non-empty uploadId and stays true. Later ids only
            // replace uploadId.
            this.uploadId = fileUploadRequest.uploadId;
            this.urlReady.compareAndSet(false, true);
        }
        //update fragsize, compressed
        this.fragSize = fileUploadRequest.fragSizeValue;
        this.compressed = fileUploadRequest.compressed;
        //update resumed status
        if (fileUploadRequest.fragIndex >= 0) {
            // BitSet.set(from, to) excludes to, so fragIndex 3 marks bits 0 to 3. Bits already set
            // above that stay set.
            uploadedFrags.set(0, fileUploadRequest.fragIndex + 1);
        }
        // This uses the fragSize assigned just above, so it must stay after that line. 1L makes
        // the product long, and fragIndex -1 gives 0. For fragIndex 2 and fragSize 500 the result
        // is 1500, even when fileLength is 1200.
        this.uploadedSize = (fileUploadRequest.fragIndex + 1L) * this.fragSize;
        //update fast upload flag
        this.fastUpload = fileUploadRequest.fastUploadFlag;
        this.sliced = fileUploadRequest.sliced;

        //clear upload url
        this.uploadUrl = null;

        //save network type and range mode
        this.networkType = fileUploadRequest.networkType;
        this.uploadType = fileUploadRequest.uploadType;
        this.rangeMode = fileUploadRequest.rangeMode;

        // 保存解析出来的需回传给业务方的字段
        this.bizCode = fileUploadRequest.bizCode;
        this.bizSubCode = fileUploadRequest.bizSubCode;
        this.fileId = fileUploadRequest.fileId;
        this.resumable = fileUploadRequest.resumableFlag;
        this.extra = fileUploadRequest.extra;

        // 保存sessionKey
        this.sessionKey = fileUploadRequest.sessionKey;
    }

    /**
     * mark frag is uploaded
     * @param fragIndex
     */
    public final synchronized void markFragmentDone(int fragIndex) {
        if (fragIndex < 0)
            return;

        this.uploadedFrags.set(fragIndex, true);
        this.inflightFrags.set(fragIndex, false);
    }

    /**
     * report progress
     * @param fragIndex   frag index
     * @param readBytes  for progress tracking
     */
    public final void reportProgress(int fragIndex, int readBytes) {
        if(fragIndex <= 0) {
            return;
        }

        UploadRequest uploadRequest = new UploadRequest();
        uploadRequest.setFilePath(filePath);
        if (mediaType != MediaTypes.UNKNOWN) {
            MediaTypes.typeName(mediaType);
        }
        uploadRequest.setSentSize(this.sentBytes);
        uploadRequest.setUploadId(this.uploadId);
        uploadRequest.setFragSizeValue(this.fragSize);
        // This is the end of the contiguous uploaded run from nextFragIndex, not the fragIndex
        // passed in.
        uploadRequest.setFragIndex(nextFragIndex());
        uploadRequest.setFastUploadFlag(this.fastUpload);
        uploadRequest.setSliced(this.sliced);
        uploadRequest.setNetworkType(this.networkType);
        uploadRequest.setRangeMode(this.rangeMode);
        uploadRequest.setUploadType(this.uploadType);
        uploadRequest.setBizCode(this.bizCode);
        uploadRequest.setBizSubCode(this.bizSubCode);
        uploadRequest.setFileId(this.fileId);
        uploadRequest.setExtra(this.extra);
        uploadRequest.setSessionKey(this.sessionKey);
        // The loaded size passed to listeners is capped at fileLength. If uploadedSize is 1500 and
        // the file is 1200 bytes, listeners see 1200.
        this.uploadedSize += readBytes;
        for (UploadListener listener : listeners) {
            listener.onProgress(this.fileLength,
                    this.uploadedSize > this.fileLength ? this.fileLength : this.uploadedSize,
                    uploadRequest);
        }
    }

    /**
     * 上传出错后，执行fail方法
     */
    public final void fail(UploadError.UploadErrorBase error) {
        // failed and failTime are set before any listener runs. A listener that throws ends the
        // loop and skips logSummary.
        this.failed = true;
        this.failTime = SystemClock.elapsedRealtime();

        for (UploadListener listener : listeners) {
            listener.onFailure(error);
        }

        logSummary();
    }

    // index of the last fragment of the contiguous uploaded run, -1 if none
    public final synchronized int nextFragIndex(){
        // BitSet.length is the highest set bit plus one. For bits {0, 1, 2, 5} the scan stops at 3
        // and returns 2. An empty set returns -1, and bits 0 to 4 return 4.
        int i = 0;
        for(; i < uploadedFrags.length(); i++) {
            if(!uploadedFrags.get(i)) {
                break;
            }
        }
        return i-1;
    }

    public final void logSummary() {
        LwpLog.logInfoFormatted("", uploadId,
                fileName, fileLength, failed ? 1 : 0, firstByteTime - startTime, failTime - firstByteTime, failTime - startTime);
    }

    public final void resetWaiters() {
        // Reconnects each waiting connection under its own lock, the reverse of the disconnect
        // done by the upload listeners.
        for (LwpConnection waiting : this.waiters) {
            synchronized (waiting) {
                waiting.connect();
            }
        }
    }

    public final synchronized void reset() {
        // Runs under the monitor, so nextFragment restarts at index 0 once it returns. resetCount
        // counts the calls.
        this.uploadedFrags.clear();
        this.inflightFrags.clear();
        this.resetCount += 1;
    }

    /**
     * One fragment's zero-based index and its bytes, which are fragSize long except for the last
     * fragment.
     */
    public static final class FragmentData {
        public int index;
        public byte[] data;
    }
}
