/*
 * Converts Message2 objects to and from the LWP text frame. encode may gzip the body, then writes
 * a start line, one key:value line per header and a blank line, followed by the body; it records
 * the header and body sizes on the message. decode appends incoming bytes to a growable read
 * buffer and feeds it through a chain of Decode states until nothing complete remains. The unread
 * tail is kept for the next call. The constructor calls the overridable initState before
 * initDecoder.
 */
package app.lwp.transport;

import app.attributes.AttributeKeys;
import app.lwp.support.LwpFeatureConfig;
import app.net.EncoderState;
import app.net.LineReader;
import app.net.Message2;
import app.net.OutputBuffer;
import app.net.SequenceId;
import com.alibaba.bee.StringJoinUtils;
import com.selrovel.protocol.core.Decode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class FrameCodec {
    public EncoderState encoderState;
    public Decode decoder;
    public ByteBuffer readBuffer;
    /**
     * Counts consecutive decode calls in which the buffer is oversized yet holds fewer than
     * bufferSize bytes.
     */
    public int idleCount;

    /**
     * Body length in bytes at or above which encode gzips the body.
     */
    public final int zipThreshold;
    public final int bufferSize;
    public final int maxIdleCycles;

    public FrameCodec(int zipThreshold, int bufferSize, int maxIdleCycles) {
        this.zipThreshold = zipThreshold;
        this.bufferSize = bufferSize;
        this.maxIdleCycles = maxIdleCycles;
        this.initState();
        this.initDecoder();
    }

    public void initState() {
        encoderState = new EncoderState();
    }

    public final void initDecoder() {
        decoder = new Decode.StartLineDecode();
        readBuffer = ByteBuffer.allocate(bufferSize);
    }

    public ByteBuffer encode(Message2 message) throws IOException {
        OutputBuffer buffer = new OutputBuffer();
        // The mid header is rewritten on every encode, so it always matches the message's current
        // mid.
        message.setHeader("mid", message.getMid().toString());
        if (LwpFeatureConfig.isTranIdOptEnabled()) {
            SequenceId transId = message.getTransId();
            if (transId != null) {
                message.setHeader("trans-id", transId.toString());
            }
        }
        // The encode flag is set only after the body has been processed. A message encoded again
        // is therefore not compressed twice and gets no second len header.
        if (!message.getBoolean(AttributeKeys.encode)) {
            byte[] payload = message.getBody();
            if (payload != null) {
                byte[] body = message.getBody();
                // With threshold 150, a 200-byte body is gzipped unless skipZip is set, while a
                // 149-byte body is sent as it is. Either way, len holds the final byte count.
                if (!message.getBoolean(AttributeKeys.skipZip) && payload.length >= zipThreshold) {
                    message.addHeader("zip", "true");
                    InputStream input = new ByteArrayInputStream(payload);
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    GZIPOutputStream gzip = new GZIPOutputStream(output);
                    try {
                        byte[] buf = new byte[8192];
                        int len;
                        while ((len = input.read(buf)) != -1) {
                            gzip.write(buf, 0, len);
                        }
                        gzip.finish();
                    } finally {
                        gzip.close();
                    }
                    body = output.toByteArray();
                }
                message.addHeader("len", String.valueOf(body.length));
                message.body = body;
            }
            message.slotFor(AttributeKeys.encode).set(true);
        }
        // start line: a bare status code, otherwise "LWP " followed by the start line value
        Object startLine = message.payload;
        if (startLine instanceof Integer) {
            try {
                buffer.buffer.write(String.valueOf(startLine).getBytes("UTF8"));
                // Every frame line ends with a single line feed (10), not CRLF.
                buffer.buffer.write(10);
            } catch (IOException io) {
                throw new RuntimeException(io);
            }
        } else {
            try {
                buffer.buffer.write(("LWP " + message.payload).getBytes("UTF8"));
                buffer.buffer.write(10);
            } catch (IOException io) {
                throw new RuntimeException(io);
            }
        }
        String superHeaderKey = null;
        int superHeaderSize = 0;
        Map<String, List<String>> headers = message.headers;
        if (headers != null) {
            Iterator<Map.Entry<String, List<String>>> it = headers.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, List<String>> entry = it.next();
                String key = entry.getKey();
                // Headers whose key starts with x- are left out of the frame.
                if (key.startsWith("x-")) {
                    continue;
                }
                List<String> valList = entry.getValue();
                if (valList != null) {
                    for (String val : valList) {
                        // Each value of a multi-valued header becomes its own key:value line.
                        String keyStr = StringJoinUtils.joinWithSeparator(key, ":", val);
                        try {
                            buffer.buffer.write(keyStr.getBytes("UTF8"));
                            buffer.buffer.write(10);
                        } catch (IOException io) {
                            throw new RuntimeException(io);
                        }
                        try {
                            // remember the first header line of 8000 characters or more
                            if (superHeaderKey == null && keyStr.length() >= 8000) {
                                superHeaderSize = keyStr.length();
                                superHeaderKey = key;
                            }
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                }
            }
        }
        if (message.getBoolean(AttributeKeys.zip)) {
            try {
                buffer.buffer.write("zip:true".getBytes("UTF8"));
                buffer.buffer.write(10);
            } catch (IOException io) {
                    throw new RuntimeException(io);
            }
        }
        try {
            // The line feed after this empty write leaves a blank line that ends the header block.
            buffer.buffer.write("".getBytes("UTF8"));
            buffer.buffer.write(10);
        } catch (IOException io) {
            throw new RuntimeException(io);
        }
        // headerSize counts every byte written so far, from the start line through the blank line.
        int headerSize = buffer.buffer.size();
        message.slotFor(AttributeKeys.headerSize).set(headerSize);
        if (superHeaderKey != null){
            try {
                message.slotFor(AttributeKeys.superHeader).set(superHeaderKey);
                message.slotFor(AttributeKeys.superHeaderSize).set(superHeaderSize);
            } catch (Exception e){
                //ignore
            }
        }
        byte[] bytes = message.getBody();
        if (bytes != null && bytes.length > 0) {
            try {
                buffer.buffer.write(bytes);
            } catch (IOException io) {
                throw new RuntimeException(io);
            }
        }
        // The body size is whatever followed the headers. For example, a 40-byte header block and
        // a 120-byte compressed body give headerSize 40 and bodySize 120.
        message.slotFor(AttributeKeys.bodySize).set(buffer.buffer.size() - headerSize);
        return ByteBuffer.wrap(buffer.buffer.toByteArray());
    }

    public final LinkedList decode(ByteBuffer data) {
        int dataLen = data.remaining();
        // Doubles the capacity until the new bytes fit. A 1000-byte buffer holding 700 bytes, with
        // 700 arriving, grows to 2000. The flip before put makes the put copy the bytes held so
        // far into the new buffer.
        while (dataLen > readBuffer.remaining()) {
            readBuffer.flip();
            ByteBuffer newBuffer = ByteBuffer.allocate(readBuffer
                    .capacity() * 2);
            newBuffer.put(readBuffer);
            readBuffer = newBuffer;
        }
        readBuffer.put(data);
        readBuffer.flip();
        // After the flip, limit is the number of unread bytes. An oversized buffer holding fewer
        // than bufferSize bytes counts as one idle cycle; any other state resets the count.
        if (readBuffer.capacity() > bufferSize &&
                readBuffer.limit() < bufferSize) {
            idleCount++;
        } else {
            idleCount = 0;
        }

        // shrink the buffer back to its initial size once it has stayed oversized
        if (idleCount == maxIdleCycles) {
            ByteBuffer shrunk = ByteBuffer.allocate(bufferSize);
            shrunk.put(readBuffer);
            readBuffer = shrunk;
            shrunk.flip();
        }
        LinkedList responses = new LinkedList();
        LineReader reader = new LineReader(readBuffer);
        try {
            while (true) {
                // Each Decode state reads what it can from the reader, may add finished messages
                // to responses, and returns the state to use next. The loop ends only when a state
                // throws NothingToReadException.
                decoder = decoder.decodeFrom(reader, responses);
            }
        } catch (Decode.NothingToReadException ex) {
            // compact moves unread bytes to the front and switches back to write mode. A partial
            // frame is then completed by the next call's bytes, with decoder keeping its state
            // across calls.
            readBuffer.compact();
            return responses;
        }
    }
}
