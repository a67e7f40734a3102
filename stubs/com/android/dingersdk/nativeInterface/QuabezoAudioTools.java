// Stand-in for the card's native SDK (libQuabezoSdk): frames commands for the BLE link, parses the card's frames, reassembles the recordings and offline memos it sends and writes its live memo streams to files, and does the audio file work on 16-bit PCM WAV files in Java (MP3 export hands on to jump3r).
package com.android.dingersdk.nativeInterface;

import android.util.Base64;

import de.sciss.jump3r.lowlevel.LameEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.sound.sampled.AudioFormat;

public final class QuabezoAudioTools {
    public static final int MAGIC_REQ = 0x13;
    public static final int MAGIC_RESP = 0x31;
    public static final int MAGIC_NOTIFY = 0x14;
    public static final int FILE_TYPE_OFFLINE_MENO = 2;

    static final int CMD_FILE_SYNC = 0x111;
    static final int CMD_FILE_HEADER_SEND = 0x114;
    static final int CMD_FILE_BLOCK_SEND = 0x115;
    static final int CMD_STREAM_PACKET_SEND = 0x117;
    static final int EVENT_OTA_RESULT = 1;
    static final int EVENT_OPUS_CONVERT_RESULT = 2;
    static final int EVENT_SEND_FILE_RESULT = 3;
    private static final int HEADER_LENGTH = 8;
    private static final int MAX_BODY_LENGTH = 128 * 1024;
    private static final int BLOCK_SIZE = 512;
    /** The card streams 16 kHz 16-bit mono PCM (no Opus here), described as codec@inputRate@rate@frame@channels@bits@bitRate. */
    private static final String STREAM_FORMAT = "pcm@16000@16000@640@1@16@0";

    public enum AudioClipErrorCode { SUCCESS, INVALID_PARAM, DECODE_FAILED, WRITE_FAILED, CANCELLED }

    public enum MergeErrorCode {
        SUCCESS(0), INVALID_PARAM(-1), DECODE_FAILED(-2), FORMAT_MISMATCH(-3), WRITE_FAILED(-4), CANCELLED(-5);
        public final int value;
        MergeErrorCode(int value) { this.value = value; }
    }

    public enum ExportErrorCode {
        SUCCESS(0), INVALID_PARAM(-1), DECODE_FAILED(-2), UNSUPPORTED_TYPE(-3), WRITE_FAILED(-4), CANCELLED(-5);
        public final int value;
        ExportErrorCode(int value) { this.value = value; }
    }

    public enum SmartClipCallbackType { PROCESS, FINISH }

    public interface MergeProgressCallback { void onProgress(int progress, String message); }

    public interface ExportProgressCallback { void onProgress(int progress, String detail); }

    public interface AudioClipCallback { void onResult(AudioClipErrorCode code, String outputFile, long durationMs, long fileSize); }

    public interface SmartClipCallback {
        void onCallback(SmartClipCallbackType type, AudioClipErrorCode code, int progress, String message,
                        long[] ranges, long fileSize, long durationMs, String outputFile);
    }

    private static final List<RecvMsgCallback> callbacks = new CopyOnWriteArrayList<>();
    private static final AtomicInteger nextMsgId = new AtomicInteger(0);
    private static final AtomicLong nextStreamHandle = new AtomicLong(0);
    private static final List<Long> openStreams = new CopyOnWriteArrayList<>();
    private static final AtomicBoolean cancelExport = new AtomicBoolean();
    private static final AtomicBoolean cancelMerge = new AtomicBoolean();
    private static final AtomicBoolean cancelClip = new AtomicBoolean();
    private static final AtomicBoolean exportRunning = new AtomicBoolean();
    private static final AtomicBoolean mergeRunning = new AtomicBoolean();
    private static final AtomicBoolean otaRunning = new AtomicBoolean();
    private static byte[] pending = new byte[0];
    private static String recordAudioPath = "";
    private static String realVoicePath = "";
    private static String asrUrl;
    private static boolean chatStreamAsrEnabled;
    private static boolean chatStreamPcmCallbackEnabled = true;
    private static Wav openFile;
    private static int openFileOffset;
    private static IncomingFile incoming;
    private static ByteArrayOutputStream liveMemo;
    private static JSONArray offlineMemos = new JSONArray();

    private QuabezoAudioTools() {
    }

    public static int InitConfig(String config) {
        try {
            JSONObject json = new JSONObject(config);
            recordAudioPath = json.optString("recordAudioPath");
            realVoicePath = json.optString("realVoicePath", recordAudioPath);
            return 0;
        } catch (JSONException e) {
            return -1;
        }
    }

    public static String GetSdkVer() {
        return "1.0.0-standin";
    }

    public static void setChatStreamAsrEnabled(boolean enabled) {
        chatStreamAsrEnabled = enabled;
    }

    public static void setChatStreamPcmCallbackEnabled(boolean enabled) {
        chatStreamPcmCallbackEnabled = enabled;
    }

    public static void RegistMsgCallback(RecvMsgCallback callback) {
        if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
    }

    public static void UnRegistMsgCallback(RecvMsgCallback callback) {
        callbacks.remove(callback);
    }

    public static void notifyEvent(int event, int value) {
        if (event == DtIotEvent.BleDisconnect.value) {
            synchronized (QuabezoAudioTools.class) {
                pending = new byte[0];
            }
            log("[notifyEvent] ble disconnected, pending bytes dropped");
        }
    }

    /** Frames a JSON command for the card and hands the bytes to the callbacks' OnSendData; returns the msgId. */
    public static int SendCmdToDevice(int cmd, String json) {
        if (callbacks.isEmpty() || json == null) return -1;
        int msgId = nextMsgId.incrementAndGet() & 0xff;
        sendFrame(MAGIC_REQ, cmd, msgId, json.getBytes(StandardCharsets.UTF_8));
        return msgId;
    }

    public static int SendFileSyncCmd(String fid, int offset, int index, int count) {
        try {
            return SendCmdToDevice(CMD_FILE_SYNC, new JSONObject().put("fid", Long.parseLong(fid))
                    .put("offset", offset).put("index", index).put("count", count).toString());
        } catch (JSONException | NumberFormatException e) {
            return -1;
        }
    }

    /** Sends a file to the card as a header frame and block frames; the result is reported as event 3. */
    public static int StartSendFile(String path) {
        File file = new File(path == null ? "" : path);
        if (!file.isFile() || callbacks.isEmpty()) return -1;
        try {
            byte[] data = Files.readAllBytes(file.toPath());
            int msgId = SendCmdToDevice(CMD_FILE_HEADER_SEND, new JSONObject().put("name", file.getName())
                    .put("size", data.length).put("md5", md5Hex(data)).toString());
            for (int off = 0; off < data.length; off += BLOCK_SIZE) {
                byte[] block = new byte[Math.min(BLOCK_SIZE, data.length - off)];
                System.arraycopy(data, off, block, 0, block.length);
                sendFrame(MAGIC_REQ, CMD_FILE_BLOCK_SEND, msgId, block);
            }
            event(EVENT_SEND_FILE_RESULT, new JSONObject().put("body", new JSONObject()
                    .put("code", 0).put("name", file.getName()).put("size", data.length)).toString());
            return msgId;
        } catch (IOException | JSONException e) {
            return -1;
        }
    }

    /** Takes bytes read from the card, reassembles frames and reports each through MsgCallback. */
    public static void PushBleRecvData(byte[] data, int size) {
        if (data == null || size <= 0) return;
        List<int[]> heads = new ArrayList<>();
        List<byte[]> bodies = new ArrayList<>();
        synchronized (QuabezoAudioTools.class) {
            byte[] all = new byte[pending.length + size];
            System.arraycopy(pending, 0, all, 0, pending.length);
            System.arraycopy(data, 0, all, pending.length, size);
            int off = 0;
            while (off + HEADER_LENGTH <= all.length) {
                int magic = all[off] & 0xff;
                long len = ((all[off + 4] & 0xffL) << 24) | ((all[off + 5] & 0xff) << 16) | ((all[off + 6] & 0xff) << 8) | (all[off + 7] & 0xff);
                if ((magic != MAGIC_REQ && magic != MAGIC_RESP && magic != MAGIC_NOTIFY) || len > MAX_BODY_LENGTH) {
                    off++;
                    continue;
                }
                if (off + HEADER_LENGTH + len > all.length) break;
                byte[] body = new byte[(int) len];
                System.arraycopy(all, off + HEADER_LENGTH, body, 0, body.length);
                heads.add(new int[]{magic, ((all[off + 1] & 0xff) << 8) | (all[off + 2] & 0xff), all[off + 3] & 0xff});
                bodies.add(body);
                off += HEADER_LENGTH + (int) len;
            }
            byte[] rest = new byte[all.length - off];
            System.arraycopy(all, off, rest, 0, rest.length);
            pending = rest;
        }
        for (int i = 0; i < heads.size(); i++) {
            int[] h = heads.get(i);
            byte[] body = bodies.get(i);
            String msg = h[1] == CMD_FILE_BLOCK_SEND && incoming != null ? incoming.append(body)
                    : h[1] == CMD_STREAM_PACKET_SEND ? streamPacket(message(h[0], h[1], h[2], body), body) : message(h[0], h[1], h[2], body);
            if (h[1] == CMD_FILE_HEADER_SEND) incoming = IncomingFile.open(msg);
            if (msg != null) for (RecvMsgCallback cb : callbacks) cb.MsgCallback(h[1], h[0], msg);
        }
    }

    /**
     * A stream packet: the card's memo button sends JSON ones, {process start} (a live memo file opens) and {process stop}
     * (it is written as a WAV file under realVoicePath and named in the message as oggPath); the others are PCM audio,
     * kept for the open memo and handed to StreamDataCallback.
     */
    private static String streamPacket(String msg, byte[] body) {
        try {
            JSONObject json = new JSONObject(msg);
            JSONObject control = json.optJSONObject("body");
            if (control == null) {
                if (liveMemo != null) liveMemo.write(body, 0, body.length);
                if (chatStreamPcmCallbackEnabled) {
                    for (RecvMsgCallback cb : callbacks) cb.StreamDataCallback(body, body.length, STREAM_FORMAT);
                }
            } else if ("start".equals(control.optString("process"))) {
                liveMemo = new ByteArrayOutputStream();
            } else if ("stop".equals(control.optString("process")) && liveMemo != null) {
                File dir = realVoicePath.isEmpty() ? outputDir(null) : new File(realVoicePath);
                dir.mkdirs();
                File file = new File(dir, "memo_" + System.currentTimeMillis() + ".wav");
                if (new Wav(16000, 1, 16, new byte[0]).write(file, liveMemo.toByteArray())) control.put("oggPath", file.getAbsolutePath());
                liveMemo = null;
                return json.toString();
            }
        } catch (JSONException e) {
            log("[streamPacket] " + e.getMessage());
        }
        return msg;
    }

    /** A recording the card sends as a FILE_HEADER_SEND JSON frame followed by FILE_BLOCK_SEND byte frames. */
    private static final class IncomingFile {
        final JSONObject header;
        final File file;
        final long size;
        final long startNs = System.nanoTime();
        long received;

        private IncomingFile(JSONObject header, File file) {
            this.header = header;
            this.file = file;
            this.size = header.optLong("size");
        }

        static IncomingFile open(String msg) {
            try {
                JSONObject header = new JSONObject(msg).getJSONObject("body");
                String name = new File(header.optString("name", header.optLong("fid") + ".ogg")).getName();
                File file = new File(outputDir(null), name);
                new FileOutputStream(file).close();
                return new IncomingFile(header, file);
            } catch (JSONException | IOException e) {
                log("[fileHeader] " + e.getMessage());
                return null;
            }
        }

        /**
         * Appends a block and returns the progress message, or the completion message once all bytes are in. An offline memo
         * (type 2, index of count) is listed instead, and the last one's message carries the list as oggPathList.
         */
        String append(byte[] block) {
            JSONObject body = new JSONObject();
            try (OutputStream out = new FileOutputStream(file, true)) {
                out.write(block);
                received += block.length;
                body.put("fid", header.optLong("fid"));
                int type = header.optInt("type");
                if (received < size) {
                    long ms = Math.max(1, (System.nanoTime() - startNs) / 1_000_000);
                    body.put("process", (double) received / size).put("speed", received * 1000 / ms);
                } else if (type == FILE_TYPE_OFFLINE_MENO) {
                    incoming = null;
                    if (header.optInt("index") <= 1) offlineMemos = new JSONArray();
                    offlineMemos.put(new JSONObject().put("oggPath", file.getAbsolutePath()).put("duration", header.optLong("duration"))
                            .put("index", header.optInt("index")).put("timestamp", header.optLong("timestamp")).put("len", size));
                    if (header.optInt("index") >= header.optInt("count")) body.put("oggPathList", offlineMemos);
                } else {
                    incoming = null;
                    body.put("oggPath", file.getAbsolutePath()).put("duration", header.optLong("duration"))
                            .put("isIncognitoMode", header.optInt("isIncognitoMode")).put("isEncrypt", header.optInt("isEncrypt"));
                }
                return new JSONObject().put("cmd", CMD_FILE_BLOCK_SEND).put("type", type).put("body", body).toString();
            } catch (IOException | JSONException e) {
                incoming = null;
                log("[fileBlock] " + e.getMessage());
                return null;
            }
        }
    }

    private static String message(int magic, int cmd, int msgId, byte[] body) {
        JSONObject json = new JSONObject();
        try {
            json.put("magic", magic).put("cmd", cmd).put("msgId", msgId);
            String text = new String(body, StandardCharsets.UTF_8);
            try {
                json.put("body", new JSONObject(text));
                JSONObject parsed = json.getJSONObject("body");
                if (parsed.has("type")) json.put("type", parsed.opt("type"));
            } catch (JSONException notJson) {
                json.put("data", Base64.encodeToString(body, Base64.NO_WRAP));
            }
        } catch (JSONException ignored) {
        }
        return json.toString();
    }

    private static void sendFrame(int magic, int cmd, int msgId, byte[] body) {
        byte[] frame = new byte[HEADER_LENGTH + body.length];
        frame[0] = (byte) magic;
        frame[1] = (byte) (cmd >> 8);
        frame[2] = (byte) cmd;
        frame[3] = (byte) msgId;
        frame[4] = (byte) (body.length >>> 24);
        frame[5] = (byte) (body.length >>> 16);
        frame[6] = (byte) (body.length >>> 8);
        frame[7] = (byte) body.length;
        System.arraycopy(body, 0, frame, HEADER_LENGTH, body.length);
        for (RecvMsgCallback cb : callbacks) cb.OnSendData(0, frame, frame.length);
    }

    private static void event(int event, String msg) {
        for (RecvMsgCallback cb : callbacks) cb.EventCallback(event, msg);
    }

    private static void log(String msg) {
        for (RecvMsgCallback cb : callbacks) cb.LogCallback(msg);
    }

    /** AES-128/ECB/PKCS5 of text under the MD5 of key, Base64 encoded; null when either is missing. */
    public static String AESEncrypt(String key, String text) {
        if (key == null || text == null) return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5(key.getBytes(StandardCharsets.UTF_8)), "AES"));
            return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /** Checks the firmware file against its verify_code (MD5) and sends it to the card as a header frame and block frames, reporting progress as event 1. */
    public static int StartOta(String params) {
        final JSONObject json;
        final byte[] firmware;
        try {
            json = new JSONObject(params);
            File file = new File(json.optString("filePath"));
            if (!file.isFile()) return -2;
            firmware = Files.readAllBytes(file.toPath());
            json.put("size", firmware.length);
        } catch (JSONException | IOException e) {
            return -1;
        }
        if (!md5Hex(firmware).equalsIgnoreCase(json.optString("verify_code"))) return -3;
        if (callbacks.isEmpty() || !otaRunning.compareAndSet(false, true)) return -4;
        final int offset = Math.max(0, Math.min(json.optInt("offset"), firmware.length));
        final int block = Math.max(16, json.optInt("mtu", 120));
        new Thread(() -> {
            int msgId = nextMsgId.incrementAndGet() & 0xff;
            sendFrame(MAGIC_REQ, CMD_FILE_HEADER_SEND, msgId, json.toString().getBytes(StandardCharsets.UTF_8));
            long start = System.nanoTime();
            int off = offset;
            while (off < firmware.length && otaRunning.get()) {
                byte[] chunk = new byte[Math.min(block, firmware.length - off)];
                System.arraycopy(firmware, off, chunk, 0, chunk.length);
                sendFrame(MAGIC_REQ, CMD_FILE_BLOCK_SEND, msgId, chunk);
                off += chunk.length;
                long ms = Math.max(1, (System.nanoTime() - start) / 1_000_000);
                otaStatus("updating", (double) off / firmware.length, (int) ((off - offset) * 1000L / ms));
            }
            otaStatus(otaRunning.getAndSet(false) ? "success" : "failed", (double) off / firmware.length, 0);
        }, "quabezo-ota").start();
        return 0;
    }

    private static void otaStatus(String status, double process, int speed) {
        try {
            event(EVENT_OTA_RESULT, new JSONObject().put("body", new JSONObject()
                    .put("status", status).put("process", process).put("speed", speed)).toString());
        } catch (JSONException ignored) {
        }
    }

    public static int StopOta() {
        return otaRunning.getAndSet(false) ? 0 : -1;
    }

    public static int StartAsr(String url) {
        if (url == null || url.isEmpty()) return -1;
        asrUrl = url;
        return 0;
    }

    public static int StopAsr() {
        if (asrUrl == null) return -1;
        asrUrl = null;
        return 0;
    }

    public static long openDownlinkStream(String format, int channel) {
        long handle = nextStreamHandle.incrementAndGet();
        openStreams.add(handle);
        return handle;
    }

    /** Frames one PCM frame as a stream packet for the card; returns the samples sent or -1 for a closed stream. */
    public static int sendDownlinkStreamFramePcm(long handle, byte[] pcm, int samples, int sampleRate) {
        if (!openStreams.contains(handle) || pcm == null) return -1;
        int bytes = Math.min(pcm.length, samples * 2);
        byte[] body = new byte[bytes];
        System.arraycopy(pcm, 0, body, 0, bytes);
        sendFrame(MAGIC_REQ, CMD_STREAM_PACKET_SEND, 0, body);
        return samples;
    }

    public static void closeDownlinkStream(long handle) {
        openStreams.remove(handle);
    }

    /** The card stand-in has one microphone input, so there is no channel to choose. */
    public static void setUpstreamChannelCallback(int channel) {
    }

    /** Converts a downloaded recording: a WAV or Ogg file is kept in its container under the record folder; the result is reported as event 2. */
    public static int OpusConvertToOgg(String path) {
        final File in = new File(path == null ? "" : path);
        if (!in.isFile()) return -1;
        new Thread(() -> {
            JSONObject body = new JSONObject();
            try {
                String name = in.getName();
                String digits = name.replaceAll("^(\\d*).*$", "$1");
                body.put("fid", digits.isEmpty() ? 0 : Long.parseLong(digits));
                byte[] data = Files.readAllBytes(in.toPath());
                String ext = startsWith(data, "OggS") ? ".ogg" : startsWith(data, "RIFF") ? ".wav" : null;
                if (ext != null) {
                    File out = new File(outputDir(in.getPath()), name.replaceAll("\\.[^.]*$", "") + ext);
                    if (!out.getCanonicalPath().equals(in.getCanonicalPath())) Files.write(out.toPath(), data);
                    body.put("oggPath", out.getAbsolutePath());
                    Wav wav = ext.equals(".wav") ? Wav.read(out.getPath()) : null;
                    body.put("duration", wav == null ? 0 : wav.durationMs() / 1000);
                }
                event(EVENT_OPUS_CONVERT_RESULT, new JSONObject().put("body", body).toString());
            } catch (IOException | JSONException e) {
                log("[OpusConvertToOgg] " + e.getMessage());
                try {
                    event(EVENT_OPUS_CONVERT_RESULT, new JSONObject().put("body", body).toString());
                } catch (JSONException ignored) {
                }
            }
        }, "quabezo-convert").start();
        return 0;
    }

    public static synchronized boolean openAudioFile(String path, String secret, AudioFileAttr attr) {
        openFile = Wav.read(path);
        openFileOffset = 0;
        if (openFile == null) return false;
        if (attr != null) {
            attr.inputSampleRate = openFile.sampleRate;
            attr.channels = openFile.channels;
            attr.depthBit = openFile.bits;
        }
        return true;
    }

    public static synchronized int readAudioFrames(AudioFrameBuffer buffer) {
        if (openFile == null || buffer == null || buffer.buffer == null) return -1;
        int n = Math.min(Math.min(buffer.bufferLen, buffer.buffer.length), openFile.pcm.length - openFileOffset);
        System.arraycopy(openFile.pcm, openFileOffset, buffer.buffer, 0, Math.max(0, n));
        openFileOffset += Math.max(0, n);
        buffer.dataLen = Math.max(0, n);
        return buffer.dataLen;
    }

    public static synchronized void AudioFileClose() {
        openFile = null;
        openFileOffset = 0;
    }

    /** Writes the part of the input between startTime and endTime (ms) to a new WAV file. */
    public static void AudioClipWithProgress(AudioClipParam param, AudioClipCallback callback) {
        Wav wav = param == null || param.audioFileParam == null ? null : Wav.read(param.audioFileParam.audioFilePath);
        if (wav == null) {
            callback.onResult(param == null ? AudioClipErrorCode.INVALID_PARAM : AudioClipErrorCode.DECODE_FAILED, "", 0, 0);
            return;
        }
        byte[] pcm = wav.slice(param.startTime, param.endTime);
        File out = new File(outputDir(param.audioFileParam.audioFilePath), "clip_" + System.currentTimeMillis() + ".wav");
        if (!wav.write(out, pcm)) {
            callback.onResult(AudioClipErrorCode.WRITE_FAILED, "", 0, 0);
            return;
        }
        callback.onResult(AudioClipErrorCode.SUCCESS, out.getAbsolutePath(), wav.durationMs(pcm.length), out.length());
    }

    /** Clips like AudioClipWithProgress on a worker thread and also cuts silent runs of a second or more, reporting their bounds in ms. */
    public static void SmartClipWithProgress(AudioClipParam param, SmartClipCallback callback) {
        cancelClip.set(false);
        new Thread(() -> {
            Wav wav = param == null || param.audioFileParam == null ? null : Wav.read(param.audioFileParam.audioFilePath);
            if (wav == null) {
                callback.onCallback(SmartClipCallbackType.FINISH, AudioClipErrorCode.DECODE_FAILED, 0, "decode failed", null, 0, 0, null);
                return;
            }
            long start = Math.max(0, param.startTime);
            byte[] pcm = wav.slice(param.startTime, param.endTime);
            int frame = Math.max(wav.bytesPerFrame(), wav.sampleRate / 10 * wav.bytesPerFrame());
            ByteArrayOutputStream kept = new ByteArrayOutputStream();
            List<Long> ranges = new ArrayList<>();
            int silentFrom = -1;
            for (int off = 0; off <= pcm.length; off += frame) {
                if (cancelClip.get()) {
                    callback.onCallback(SmartClipCallbackType.FINISH, AudioClipErrorCode.CANCELLED, 0, "cancelled", null, 0, 0, null);
                    return;
                }
                int end = Math.min(pcm.length, off + frame);
                boolean silent = off < pcm.length && wav.peak(pcm, off, end) < 328;
                if (silent && silentFrom < 0) silentFrom = off;
                if (!silent && silentFrom >= 0) {
                    if (wav.durationMs(off - silentFrom) >= 1000) {
                        ranges.add(start + wav.durationMs(silentFrom));
                        ranges.add(start + wav.durationMs(off));
                    } else {
                        kept.write(pcm, silentFrom, off - silentFrom);
                    }
                    silentFrom = -1;
                }
                if (!silent && off < pcm.length) kept.write(pcm, off, end - off);
            }
            long[] found = new long[ranges.size()];
            for (int i = 0; i < found.length; i++) found[i] = ranges.get(i);
            callback.onCallback(SmartClipCallbackType.PROCESS, AudioClipErrorCode.SUCCESS, 100, null, found, 0, 0, null);
            File out = new File(outputDir(param.audioFileParam.audioFilePath), "smartclip_" + System.currentTimeMillis() + ".wav");
            byte[] result = kept.toByteArray();
            if (!wav.write(out, result)) {
                callback.onCallback(SmartClipCallbackType.FINISH, AudioClipErrorCode.WRITE_FAILED, 100, "write failed", null, 0, 0, null);
                return;
            }
            callback.onCallback(SmartClipCallbackType.FINISH, AudioClipErrorCode.SUCCESS, 100, null, null,
                    out.length(), wav.durationMs(result.length), out.getAbsolutePath());
        }, "quabezo-smartclip").start();
    }

    public static boolean CancelSmartClip() {
        cancelClip.set(true);
        return true;
    }

    /** Joins WAV inputs of one format, in order, into a new WAV file whose path goes to output[0]. */
    public static int MergeFilesWithProgress(AudioFileParam[] params, String[] output, MergeProgressCallback callback) {
        if (params == null || params.length == 0 || output == null || output.length == 0) return MergeErrorCode.INVALID_PARAM.value;
        cancelMerge.set(false);
        mergeRunning.set(true);
        try {
            Wav first = null;
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            for (int i = 0; i < params.length; i++) {
                if (cancelMerge.get()) return MergeErrorCode.CANCELLED.value;
                Wav wav = params[i] == null ? null : Wav.read(params[i].audioFilePath);
                if (wav == null) return MergeErrorCode.DECODE_FAILED.value;
                if (first == null) first = wav;
                else if (!first.sameFormat(wav)) return MergeErrorCode.FORMAT_MISMATCH.value;
                pcm.write(wav.pcm, 0, wav.pcm.length);
                if (callback != null) callback.onProgress((i + 1) * 100 / params.length, params[i].audioFilePath);
            }
            File out = new File(outputDir(params[0].audioFilePath), "merge_" + System.currentTimeMillis() + ".wav");
            if (!first.write(out, pcm.toByteArray())) return MergeErrorCode.WRITE_FAILED.value;
            output[0] = out.getAbsolutePath();
            return MergeErrorCode.SUCCESS.value;
        } finally {
            mergeRunning.set(false);
        }
    }

    public static boolean CancelMergeFiles() {
        cancelMerge.set(true);
        return mergeRunning.get();
    }

    /** Exports the input as a new file of the given type: WAV, or MP3 encoded by jump3r. */
    public static int ExportAudioWithProgress(AudioFileParam param, String type, String[] output, ExportProgressCallback callback) {
        if (param == null || output == null || output.length == 0) return ExportErrorCode.INVALID_PARAM.value;
        boolean mp3 = "mp3".equalsIgnoreCase(type);
        if (!mp3 && !"wav".equalsIgnoreCase(type)) return ExportErrorCode.UNSUPPORTED_TYPE.value;
        cancelExport.set(false);
        exportRunning.set(true);
        try {
            Wav wav = Wav.read(param.audioFilePath);
            if (wav == null) return ExportErrorCode.DECODE_FAILED.value;
            if (callback != null) callback.onProgress(50, "decoded");
            if (cancelExport.get()) return ExportErrorCode.CANCELLED.value;
            String name = new File(param.audioFilePath).getName().replaceAll("\\.[^.]*$", "");
            File out = new File(outputDir(param.audioFilePath), name + (mp3 ? "_export.mp3" : "_export.wav"));
            if (!(mp3 ? wav.writeMp3(out) : wav.write(out, wav.pcm))) return ExportErrorCode.WRITE_FAILED.value;
            if (callback != null) callback.onProgress(100, out.getAbsolutePath());
            output[0] = out.getAbsolutePath();
            return ExportErrorCode.SUCCESS.value;
        } finally {
            exportRunning.set(false);
        }
    }

    public static boolean CancelExportAudio() {
        cancelExport.set(true);
        return exportRunning.get();
    }

    private static File outputDir(String input) {
        File dir = recordAudioPath.isEmpty() ? new File(input == null ? "." : input).getAbsoluteFile().getParentFile() : new File(recordAudioPath);
        dir.mkdirs();
        return dir;
    }

    private static boolean startsWith(byte[] data, String magic) {
        byte[] m = magic.getBytes(StandardCharsets.US_ASCII);
        if (data.length < m.length) return false;
        for (int i = 0; i < m.length; i++) if (data[i] != m[i]) return false;
        return true;
    }

    private static byte[] md5(byte[] data) throws Exception {
        return MessageDigest.getInstance("MD5").digest(data);
    }

    private static String md5Hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : md5(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** A PCM WAV file held in memory. */
    static final class Wav {
        final int sampleRate;
        final int channels;
        final int bits;
        final byte[] pcm;

        Wav(int sampleRate, int channels, int bits, byte[] pcm) {
            this.sampleRate = sampleRate;
            this.channels = channels;
            this.bits = bits;
            this.pcm = pcm;
        }

        static Wav read(String path) {
            if (path == null) return null;
            try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
                byte[] all = new byte[(int) f.length()];
                f.readFully(all);
                if (!startsWith(all, "RIFF") || all.length < 12) return null;
                int off = 12;
                int rate = 0, ch = 0, bits = 0;
                while (off + 8 <= all.length) {
                    String id = new String(all, off, 4, StandardCharsets.US_ASCII);
                    int len = le(all, off + 4, 4);
                    if (id.equals("fmt ") && off + 24 <= all.length) {
                        if (le(all, off + 8, 2) != 1) return null;
                        ch = le(all, off + 10, 2);
                        rate = le(all, off + 12, 4);
                        bits = le(all, off + 22, 2);
                    } else if (id.equals("data")) {
                        if (rate <= 0 || ch <= 0 || bits <= 0) return null;
                        int n = Math.max(0, Math.min(len, all.length - off - 8));
                        byte[] pcm = new byte[n];
                        System.arraycopy(all, off + 8, pcm, 0, n);
                        return new Wav(rate, ch, bits, pcm);
                    }
                    off += 8 + len + (len & 1);
                }
                return null;
            } catch (IOException e) {
                return null;
            }
        }

        private static int le(byte[] b, int off, int n) {
            int v = 0;
            for (int i = n - 1; i >= 0; i--) v = (v << 8) | (b[off + i] & 0xff);
            return v;
        }

        int bytesPerFrame() {
            return Math.max(1, channels * bits / 8);
        }

        long durationMs(long bytes) {
            return bytes * 1000L / ((long) sampleRate * bytesPerFrame());
        }

        long durationMs() {
            return durationMs(pcm.length);
        }

        boolean sameFormat(Wav other) {
            return sampleRate == other.sampleRate && channels == other.channels && bits == other.bits;
        }

        byte[] slice(long startMs, long endMs) {
            long bps = (long) sampleRate * bytesPerFrame();
            long from = Math.max(0, Math.min(pcm.length, startMs * bps / 1000 / bytesPerFrame() * bytesPerFrame()));
            long to = endMs <= 0 ? pcm.length : Math.max(from, Math.min(pcm.length, endMs * bps / 1000 / bytesPerFrame() * bytesPerFrame()));
            byte[] out = new byte[(int) (to - from)];
            System.arraycopy(pcm, (int) from, out, 0, out.length);
            return out;
        }

        int peak(byte[] data, int from, int to) {
            int peak = 0;
            if (bits != 16) return 32767;
            for (int i = from; i + 1 < to; i += 2) peak = Math.max(peak, Math.abs((short) ((data[i] & 0xff) | (data[i + 1] << 8))));
            return peak;
        }

        boolean write(File out, byte[] data) {
            try (OutputStream os = new FileOutputStream(out)) {
                int rate = sampleRate * bytesPerFrame();
                byte[] h = new byte[44];
                System.arraycopy("RIFF".getBytes(StandardCharsets.US_ASCII), 0, h, 0, 4);
                putLe(h, 4, 36 + data.length, 4);
                System.arraycopy("WAVEfmt ".getBytes(StandardCharsets.US_ASCII), 0, h, 8, 8);
                putLe(h, 16, 16, 4);
                putLe(h, 20, 1, 2);
                putLe(h, 22, channels, 2);
                putLe(h, 24, sampleRate, 4);
                putLe(h, 28, rate, 4);
                putLe(h, 32, bytesPerFrame(), 2);
                putLe(h, 34, bits, 2);
                System.arraycopy("data".getBytes(StandardCharsets.US_ASCII), 0, h, 36, 4);
                putLe(h, 40, data.length, 4);
                os.write(h);
                os.write(data);
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        /** Encodes the PCM as MP3 with jump3r (bit rate chosen for the sample rate). */
        boolean writeMp3(File out) {
            LameEncoder encoder = new LameEncoder(new AudioFormat(sampleRate, bits, channels, true, false),
                    LameEncoder.BITRATE_AUTO, LameEncoder.CHANNEL_MODE_AUTO, LameEncoder.QUALITY_MIDDLE, false);
            byte[] buffer = new byte[encoder.getMP3BufferSize()];
            try (OutputStream os = new FileOutputStream(out)) {
                for (int off = 0; off < pcm.length; off += encoder.getPCMBufferSize()) {
                    os.write(buffer, 0, encoder.encodeBuffer(pcm, off, Math.min(encoder.getPCMBufferSize(), pcm.length - off), buffer));
                }
                os.write(buffer, 0, encoder.encodeFinish(buffer));
                return true;
            } catch (IOException e) {
                return false;
            } finally {
                encoder.close();
            }
        }

        private static void putLe(byte[] b, int off, int v, int n) {
            for (int i = 0; i < n; i++) b[off + i] = (byte) (v >>> (8 * i));
        }
    }
}
