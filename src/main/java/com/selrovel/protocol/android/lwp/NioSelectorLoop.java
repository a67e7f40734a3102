/*
 * Runs a Java NIO selector loop for TCP connections. Callers queue NioConnection objects in
 * pendingTasks. Each processEvents pass first starts the connect for every queued connection, then
 * blocks in select(). It then handles the connect, read and write readiness of each key, calling
 * back into the connection attached to that key. Two shared loops exist, chosen by a flag in
 * getInstance. Each loop has its own lazily opened Selector and its own executor.
 */
package com.selrovel.protocol.android.lwp;

import app.logging.LwpLog;
import app.scheduler.HandlerExecutor;
import app.scheduler.TaskExecutor;

import java.io.IOException;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Scenario:    nio selector loop
 */
public final class NioSelectorLoop {

    /**
     * Two shared loops, created lazily by getInstance: primaryInstance for flag true,
     * secondaryInstance for false.
     */
    public static NioSelectorLoop primaryInstance;
    public static NioSelectorLoop secondaryInstance;

    /**
     * Connections waiting to be connected; processEvents drains the whole queue on every pass
     * before it blocks in select.
     */
    public final LinkedBlockingQueue<NioConnection> pendingTasks;

    public final HandlerExecutor task;
    public volatile boolean started = false;
    public final LoopTask loopTask;

    public Selector selector;

    /**
     * Synchronized so that concurrent first calls cannot create two loops for the same flag.
     */
    public static synchronized NioSelectorLoop getInstance(boolean flag) {
        NioSelectorLoop ret = null;
        if (flag) {
            if (primaryInstance == null) {
                primaryInstance = new NioSelectorLoop();
            }
            ret = primaryInstance;
        } else {
            if (secondaryInstance == null) {
                secondaryInstance = new NioSelectorLoop();
            }
            ret = secondaryInstance;
        }
        return ret;
    }

    public NioSelectorLoop() {
        pendingTasks = new LinkedBlockingQueue<NioConnection>();
        loopTask = new LoopTask();
        this.task = new HandlerExecutor("tcp-nio-work");
    }

    public static void processEvents(NioSelectorLoop nioSelectorLoop) throws IOException {
        while (true) {
            NioConnection connection = nioSelectorLoop.pendingTasks.poll();
            if (connection == null) {
                break;
            }
            Throwable cause;
            // A connection without a URI is failed through onError with a SocketException instead
            // of being connected.
            if (connection.getUri() == null) {
                cause = new SocketException("url is null");
            } else {
                try {
                    // onStop runs before doConnect on every queued connection; a throw from either
                    // falls through to onError below, while success skips onError via continue.
                    connection.onStop(connection);
                    connection.doConnect();
                    continue;
                } catch (Throwable throwable) {
                    cause = throwable;
                }
            }
            connection.onError(connection, cause);
        }
        // Blocks until a key is ready or wakeup is called; it relies on selector already being
        // open, which getSelector does lazily.
        int ready = nioSelectorLoop.selector.select();
        if (ready != 0) {
            for (Iterator iterator = nioSelectorLoop.selector.selectedKeys().iterator(); iterator.hasNext(); ) {
                SelectionKey key = (SelectionKey) iterator.next();
                try {
                    if (!key.isValid()) {
                        LwpLog.logError("[tcp] nio selectKey invalid");
                        iterator.remove();
                    } else {
                        // The selector never removes keys from the selected set by itself, so each
                        // key is removed here; otherwise it would be handled again on the next
                        // pass.
                        iterator.remove();
                        if (key.isConnectable()) {
                            NioConnection connection = (NioConnection) key.attachment();
                            SocketChannel channel = (SocketChannel) key.channel();
                            // finishConnect can return false while the connect is still pending;
                            // the key then stays connectable and is retried on a later select.
                            if (channel.finishConnect()) {
                                connection.onStart(connection);
                                // 5 is OP_READ (1) | OP_WRITE (4), so after connecting the key
                                // watches reads and writes and no longer OP_CONNECT.
                                key.interestOps(5);
                                if (nioSelectorLoop.selector != null && nioSelectorLoop.selector.isOpen()) {
                                    try {
                                        nioSelectorLoop.selector.wakeup();
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                }
                            }
                        }
                        if (key.isReadable()) {
                            readChannel(key);
                        }
                        if (key.isWritable()) {
                            NioConnection connection = (NioConnection) key.attachment();
                            java.nio.ByteBuffer buffer = connection.writeBuffer();
                            // A null write buffer means nothing to send, so write interest is
                            // dropped; otherwise the selector would report writable on every pass.
                            // A partial write leaves the rest for the next writable event.
                            if (buffer != null) {
                                SocketChannel channel = (SocketChannel) key.channel();
                                if (buffer.hasRemaining()) {
                                    channel.write(buffer);
                                }
                            } else {
                                nioSelectorLoop.updateWriteInterest(key, false);
                            }
                            // onOpen is called on every writable event, whether or not any data
                            // was written.
                            connection.onOpen((Connection) connection);
                        }
                    }
                } catch (Exception exception) {
                    // Any failure on a key closes that key's connection through onClosed,
                    // including the ReadDieException that readChannel throws at end of stream.
                    NioConnection connection = (NioConnection) key.attachment();
                    LwpLog.logError("[tcp] nio select exp >> " + connection.toString());
                    connection.onClosed(connection, exception);
                }
            }
        }
    }

    /**
     * Adds or removes only OP_WRITE and keeps the other interest bits; nothing changes if the key
     * is null or cancelled, or if the bit is already as requested.
     */
    public final void updateWriteInterest(SelectionKey key, boolean enable) {
        if (key == null) {
            return;
        }
        // Locked on the key so that concurrent callers don't lose each other's changes in the
        // read-modify-write below.
        synchronized (key) {
            try {
                if (!key.isValid()) {
                    return;
                }
                int active = key.interestOps();
                boolean contains = ((active & SelectionKey.OP_WRITE) == SelectionKey.OP_WRITE);
                if (enable != contains) {
                    // Example: active 1 (read) with enable true gives 1 | 4 = 5; active 5 with
                    // enable false gives 5 & ~4 = 1.
                    int interestOpsSwitch = enable ? (active | SelectionKey.OP_WRITE) : (active & ~SelectionKey.OP_WRITE);
                    key.interestOps(interestOpsSwitch);
                    // Wakes a blocked select so that the new interest set takes effect now, rather
                    // than after the next unrelated event.
                    if (selector != null && selector.isOpen()) {
                        try {
                            selector.wakeup();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                LwpLog.logErrorWithThrowable("[tcp] nio interestOps err", e);
            }
        }
    }

    /**
     * Reads into the connection's own read buffer and hands each chunk to onMessage, repeating
     * until a read returns 0.
     */
    public static void readChannel(SelectionKey key) throws Exception {
        NioConnection connection = (NioConnection) key.attachment();

        SocketChannel channel = (SocketChannel) key.channel();

        java.nio.ByteBuffer buffer = connection.readBuffer();
        ((Buffer) buffer).clear();


        int read = channel.read(buffer);

        while (true) {
            if (read == 0) return;
            if (read == -1) {
                LwpLog.logError("[tcp] nio read -1 >> " + connection.toString());
                // -1 means the peer closed the stream; the exception reaches processEvents, which
                // closes the connection.
                throw new Connection.ReadDieException();
            }
            ((Buffer) buffer).flip();
            connection.onMessage(connection, buffer);
            // compact moves the bytes that onMessage did not consume to the start of the buffer,
            // so the next read appends after them.
            buffer.compact();
            read = channel.read(buffer);
        }
    }

    /**
     * The selector is opened on the first call and then reused; synchronized so that two threads
     * cannot open two selectors.
     */
    public final synchronized Selector getSelector() throws IOException {
        if (selector == null) {
            selector = Selector.open();
        }
        return selector;
    }

    public final class LoopTask extends TaskExecutor.Task {
        public LoopTask() {
            super("tcp-nio-work");
        }

        @Override
        public final void run() {
            try {
                // Each run makes one processEvents pass; an exception is logged and ends only that
                // pass.
                processEvents(NioSelectorLoop.this);
            } catch (Exception exp) {
                LwpLog.logErrorWithThrowable("[tcp] nio loop exp", exp);
            }
        }
    }

    @Override
    public final void finalize() throws Throwable {
        TaskExecutor e = this.task;
        if (e != null) {
            // Shuts down the loop's executor when this object is finalized.
            e.quitAll();
        }
        super.finalize();
    }
}
