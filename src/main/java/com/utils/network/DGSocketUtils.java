/*
 * Wraps a blocking TCP client and a single-client TCP server so that socket work runs on
 * background threads while every callback is delivered on the Android main thread. TcpClient
 * connects on its single-thread executor and then starts a dedicated thread for readLoop; connect,
 * send and disconnect tasks all share that executor, so they run in the order they were made.
 * TcpServer runs its accept loop on a cached pool and serves one client at a time, reading it to
 * the end in readClientLoop before accepting the next, while writes go through a separate
 * single-thread executor. Socket and stream fields are shared between these threads without locks;
 * AtomicBoolean flags end each loop, and locally captured sockets and streams let a loop or task
 * keep to its own connection. Both classes are set up with chained setters before connect() or
 * start().
 */
package com.utils.network;

import android.os.Handler;
import android.os.Looper;

import com.utils.DGLogUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * TCP Socket 工具
 *
 * 本版 TCP Client 核心特性：
 * 1) 连接/读写均在后台线程，回调切回主线程
 * 2) 独立可重试 — 连接失败了重新 connect() 即可
 * 3) 建议复用同一实例 — 内部 ExecutorService 单线程串行写
 *
 * 使用方式：
 *   // 1. 客户端（通信方）
 *   TcpClient client = new TcpClient()
 *       .host("192.168.1.100")
 *       .port(9090)
 *       .callback(myCallback);
 *   client.connect();
 *   // 在 onConnected() 回调里开始发送/接收
 *   client.send("hello".getBytes());
 *
 *   // 2. 服务端（被通信方 / 控制端）
 *   TcpServer server = new TcpServer()
 *       .port(9090)
 *       .callback(myServerCallback);
 *   server.start();   // 开始监听
 *   // 给连接的客户端发数据
 *   server.send("response".getBytes());
 *
 *   // 3. 断开
 *   client.disconnect();   // 断开客户端连接
 *   server.stop();          // 停止服务端
 *
 *   // 4. 资源回收
 *   client.release();
 *   server.release();
 */
public class DGSocketUtils {

    private static final String TAG = "DGSocketUtils";

    /**
     * Private constructor: only the nested classes are meant to be created.
     */
    private DGSocketUtils() {}

    /**
     * Close failures are ignored because this only runs during teardown, where nothing more can be
     * done about them.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try { closeable.close(); } catch (IOException ignored) {}
        }
    }

    // ════════════════════════════════════════════════════════════════════
    // TCP Client — 客户端（通信方）
    // ════════════════════════════════════════════════════════════════════

    /**
     * TCP 客户端回调
     *
     * ⚠ onReceive 在主线程回调，处理大量数据请自行切到后台
     */
    public interface SocketCallback {
        /**
         * Posted once both streams are set; the read thread is started right after the post, so it
         * may already be reading when this runs.
         */
        void onConnected();
        /**
         * Fired only from handleDisconnect, i.e. when the peer closes or a read or send fails;
         * disconnect() clears mRunning first, so handleDisconnect returns early and this does not
         * fire for it.
         */
        void onDisconnected();
        /**
         * data is a fresh copy of one read, so length always equals data.length; chunks follow TCP
         * reads, not the sender's message boundaries.
         */
        void onReceive(byte[] data, int length);
        /** 错误信息（如参数无效、连接失败），不影响下次重连 */
        void onError(String errorMsg);
    }

    /**
     * TCP 客户端 — 连接到远程服务端
     *
     * 用法：
     *   TcpClient client = new TcpClient()
     *       .host("192.168.1.100")
     *       .port(9090)
     *       .callback(myCallback);
     *   client.connect();
     *   client.send("hello".getBytes());
     *   client.disconnect();
     *   client.release();
     */
    public static class TcpClient {

        private String mHost;
        private int mPort;
        /**
         * Used only for Socket.connect; no read timeout is set, so the read thread blocks until
         * data arrives, the socket closes or an error occurs.
         */
        private int mConnectTimeout = 10_000;
        private int mReadBufferSize = 4096;

        private SocketCallback mCallback;

        /**
         * True from a successful connect until disconnect() or handleDisconnect; it gates send()
         * and ends readLoop.
         */
        private final AtomicBoolean mRunning = new AtomicBoolean(false);
        /**
         * Covers the time while a connect task is queued or running, so a second connect() in that
         * window is ignored.
         */
        private final AtomicBoolean mConnecting = new AtomicBoolean(false);

        private final Handler mHandler = new Handler(Looper.getMainLooper());
        /**
         * Single thread, so the connect, send and close tasks run strictly one after another in
         * submission order.
         */
        private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

        /**
         * Written on the executor thread and read from the read thread and callers without locks;
         * send() and readLoop copy them into locals first.
         */
        private Socket mSocket;
        private OutputStream mOut;
        private InputStream mIn;

        public TcpClient callback(SocketCallback cb) {
            this.mCallback = cb;
            return this;
        }

        public void connect() {
            if (mHost == null || mHost.isEmpty()) {
                postError("host is null");
                return;
            }
            if (mPort <= 0) {
                postError("port is invalid: " + mPort);
                return;
            }
            // A live or pending connection makes this return with only a log line; no callback
            // fires.
            if (mRunning.get() || mConnecting.get()) {
                DGLogUtils.w(TAG, "already connected or connecting");
                return;
            }
            // Set before queuing, so a connect() made while this task still waits in the queue is
            // rejected.
            mConnecting.set(true);
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        mSocket = new Socket();
                        // Blocks up to mConnectTimeout ms; an unknown host or refused port throws
                        // into the catch below.
                        mSocket.connect(new InetSocketAddress(mHost, mPort), mConnectTimeout);
                        mOut = mSocket.getOutputStream();
                        mIn = mSocket.getInputStream();
                        // mRunning is set before mConnecting is cleared, so the guard in connect()
                        // always sees one of them true.
                        mRunning.set(true);
                        mConnecting.set(false);

                        postMain(new Runnable() {
                            @Override
                            public void run() {
                                if (mCallback != null) mCallback.onConnected();
                            }
                        });

                        // 在独立线程阻塞读，单线程 executor 留给 send/disconnect
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                readLoop();
                            }
                        }).start();
                    } catch (Exception e) {
                        // Clearing the flag is what lets a later connect() retry.
                        mConnecting.set(false);
                        DGLogUtils.e(TAG, "connect fail: " + e.getMessage());
                        postMain(new Runnable() {
                            @Override
                            public void run() {
                                if (mCallback != null) mCallback.onError(e.getMessage());
                            }
                        });
                    }
                }
            });
        }

        /**
         * 同步连接（阻塞当前线程！不要在主线程调用）
         * @return true 连接成功
         */
        public boolean connectSync() {
            // Unlike connect(), this skips the busy guard, reports bad input only as false with no
            // onError, and starts no read thread, so nothing is received unless the caller reads
            // itself.
            if (mHost == null || mHost.isEmpty() || mPort <= 0) return false;
            try {
                mSocket = new Socket();
                mSocket.connect(new InetSocketAddress(mHost, mPort), mConnectTimeout);
                mOut = mSocket.getOutputStream();
                mIn = mSocket.getInputStream();
                // Setting mRunning lets send() use this connection.
                mRunning.set(true);
                return true;
            } catch (IOException e) {
                DGLogUtils.e(TAG, "connectSync fail: " + e.getMessage());
                return false;
            }
        }

        /**
         * Passed to Socket.connect, where 0 means wait with no limit.
         */
        public TcpClient connectTimeout(int ms) {
            this.mConnectTimeout = ms;
            return this;
        }

        public void disconnect() {
            // Cleared at once so send() refuses new data; the close task queues behind sends
            // already made, so those are written before the socket closes.
            mRunning.set(false);
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Closing the socket makes the blocked read in readLoop throw, which ends that
                    // thread.
                    closeQuietly(mIn);
                    closeQuietly(mOut);
                    closeQuietly(mSocket);
                    mIn = null;
                    mOut = null;
                    mSocket = null;
                }
            });
        }

        public TcpClient host(String host) {
            this.mHost = host;
            return this;
        }

        public boolean isConnected() {
            // Checks the flag and the socket state, so a socket that is set but already closed
            // gives false.
            return mRunning.get() && mSocket != null && mSocket.isConnected() && !mSocket.isClosed();
        }

        public TcpClient port(int port) {
            this.mPort = port;
            return this;
        }

        /**
         * 设置读 buffer 大小（默认 4096）
         */
        public TcpClient readBufferSize(int size) {
            // Read when readLoop starts, so a change affects only the next connection.
            this.mReadBufferSize = size;
            return this;
        }

        /** 释放所有资源 */
        public void release() {
            // shutdown still runs tasks already queued, so the close from disconnect() happens;
            // after it, any connect() or send() makes the executor reject the new task.
            disconnect();
            mExecutor.shutdown();
            // Posts still waiting on the main thread check for null, so they become no-ops from
            // here on.
            mCallback = null;
        }

        public void send(String data) {
            // getBytes uses the platform default charset.
            send(data.getBytes());
        }

        public void send(final byte[] data) {
            // Data sent while not connected is dropped with only a log line. The stream is taken
            // now: if the connection drops before the task runs, the write fails and is logged.
            final OutputStream out = mOut;
            if (!mRunning.get() || out == null) {
                DGLogUtils.w(TAG, "send: not connected");
                return;
            }
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        out.write(data);
                        out.flush();
                    } catch (IOException e) {
                        DGLogUtils.e(TAG, "send fail: " + e.getMessage());
                        // A failed write tears the connection down; the mRunning flag in
                        // handleDisconnect makes sure onDisconnected is posted only once even if
                        // the read thread fails too.
                        handleDisconnect();
                    }
                }
            });
        }

        private void handleDisconnect() {
            // getAndSet lets only the first of the read thread and a failing send do the cleanup
            // and post the callback.
            if (!mRunning.getAndSet(false)) return;
            closeQuietly(mIn);
            closeQuietly(mOut);
            closeQuietly(mSocket);
            mIn = null;
            mOut = null;
            mSocket = null;

            postMain(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) mCallback.onDisconnected();
                }
            });
        }

        private void postError(final String msg) {
            postMain(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) mCallback.onError(msg);
                }
            });
        }

        private void postMain(Runnable r) {
            // Runs inline on the main thread, so for example an invalid connect() called from the
            // UI fires onError before connect() returns.
            if (Looper.myLooper() == Looper.getMainLooper()) r.run();
            else mHandler.post(r);
        }

        /**
         * 阻塞读循环，收到的数据切回主线程回调
         *
         * ⚠ 回调在主线程执行，如果处理数据很慢（如解析 JSON），请自行切到另一个线程
         */
        private void readLoop() {
            // One buffer is reused for every read; each chunk is copied out before it is posted.
            byte[] buf = new byte[mReadBufferSize];
            int len;
            // This thread reads and ends only its own connection, even when disconnect() and a
            // new connect() have replaced the fields meanwhile.
            final Socket socket = mSocket;
            final InputStream in = mIn;
            try {
                // The loop ends on -1 when the peer closes, on an exception, or when mRunning is
                // cleared and the current read returns.
                while (mRunning.get() && (len = in.read(buf)) != -1) {
                    // The copy is needed because buf is overwritten by the next read while the
                    // posted callback is still waiting.
                    final byte[] data = new byte[len];
                    System.arraycopy(buf, 0, data, 0, len);
                    final int finalLen = len;
                    postMain(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallback != null) mCallback.onReceive(data, finalLen);
                        }
                    });
                }
            } catch (IOException e) {
                // After disconnect() the closed socket makes read throw while mRunning is already
                // false, so that expected error is not logged.
                if (mRunning.get()) {
                    DGLogUtils.e(TAG, "readLoop error: " + e.getMessage());
                }
            } finally {
                // When the peer closes on its own, this is the path that clears mRunning and posts
                // onDisconnected.
                if (socket == mSocket) handleDisconnect();
            }
        }
    }

    // ════════════════════════════════════════════════════════════════════
    // TCP Server — 服务端（被通信方 / 控制端）
    // ════════════════════════════════════════════════════════════════════

    /**
     * TCP 服务端回调
     */
    public interface ServerCallback {
        /**
         * Receives the port from getLocalPort; since start() rejects ports of 0 or below, it
         * equals mPort.
         */
        void onStarted(int port);
        /** 有新客户端连接 */
        void onClientConnected(String clientAddress);
        /** 客户端断开连接 */
        void onClientDisconnected(String clientAddress);
        /** 收到客户端数据 */
        void onReceive(String clientAddress, byte[] data, int length);
        /**
         * Posted by every stop() call, even when the server was not running.
         */
        void onStopped();
        void onError(String errorMsg);
    }

    /**
     * TCP 服务端 — 监听端口，接收客户端连接
     *
     * 用法：
     *   TcpServer server = new TcpServer()
     *       .port(9090)
     *       .callback(myServerCallback);
     *   server.start();
     *   // 给客户端发消息
     *   server.send("response".getBytes());
     *   server.stop();
     *   server.release();
     */
    public static class TcpServer {

        /**
         * Must be positive; start() reports anything else through onError.
         */
        private int mPort;
        private int mReadBufferSize = 4096;

        private ServerCallback mCallback;

        /**
         * Set by start() before binding, cleared by stop() or when binding fails.
         */
        private final AtomicBoolean mRunning = new AtomicBoolean(false);

        private final Handler mHandler = new Handler(Looper.getMainLooper());
        /**
         * Cached pool, so a stop() task gets its own thread and is not stuck behind the long
         * accept loop.
         */
        private final ExecutorService mExecutor = Executors.newCachedThreadPool();
        /** Single thread, so sends are written one at a time in the order they were made. */
        private final ExecutorService mSendExecutor = Executors.newSingleThreadExecutor();

        /**
         * Hold at most one client; replaced on each accept and cleared when that client leaves.
         */
        private ServerSocket mServerSocket;
        private Socket mClientSocket;
        private OutputStream mOut;
        private InputStream mIn;

        public TcpServer callback(ServerCallback cb) {
            this.mCallback = cb;
            return this;
        }

        public boolean isRunning() {
            // The flag alone is not enough: it is set before the socket is bound, so this also
            // needs an open server socket.
            return mRunning.get() && mServerSocket != null && !mServerSocket.isClosed();
        }

        public TcpServer port(int port) {
            this.mPort = port;
            return this;
        }

        public TcpServer readBufferSize(int size) {
            this.mReadBufferSize = size;
            return this;
        }

        public void release() {
            stop();
            // stop() has already queued its close task, and shutdown still lets it run.
            mExecutor.shutdown();
            mSendExecutor.shutdown();
            mCallback = null;
        }

        public void send(String data) {
            send(data.getBytes());
        }

        public void send(final byte[] data) {
            // Without a connected client, data is dropped with a log line. The client's stream is
            // taken now, so a client leaving before the write only makes the write fail.
            final OutputStream out = mOut;
            // mOut is only non-null while a client is connected, so this stands in for a running
            // check.
            if (out == null) {
                DGLogUtils.w(TAG, "server send: no client");
                return;
            }
            mSendExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        out.write(data);
                        out.flush();
                    } catch (IOException e) {
                        // A failed server write is only logged; the client is dropped once its
                        // read loop sees the error.
                        DGLogUtils.e(TAG, "server send fail: " + e.getMessage());
                    }
                }
            });
        }

        public void start() {
            if (mPort <= 0) {
                postError("port is invalid: " + mPort);
                return;
            }
            if (mRunning.get()) {
                DGLogUtils.w(TAG, "server already running");
                return;
            }
            // Set before queuing, so a second start() is ignored while the first one is still
            // binding.
            mRunning.set(true);
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The loop below keeps to its own socket, so a stop() and a quick new
                        // start() cannot leave it running on the next server's socket.
                        final ServerSocket serverSocket = mServerSocket = new ServerSocket(mPort);
                        final int actualPort = serverSocket.getLocalPort();
                        DGLogUtils.d(TAG, "server started on port " + actualPort);
                        postMain(new Runnable() {
                            @Override
                            public void run() {
                                if (mCallback != null) mCallback.onStarted(actualPort);
                            }
                        });

                        // 持续接受连接（单客户端模式）
                        while (mRunning.get() && !serverSocket.isClosed()) {
                            try {
                                // accept blocks until a client connects; stop() closing the server
                                // socket makes it throw, and the loop then ends because mRunning
                                // is false.
                                mClientSocket = serverSocket.accept();
                                mOut = mClientSocket.getOutputStream();
                                mIn = mClientSocket.getInputStream();
                                final String clientAddr = mClientSocket.getInetAddress().getHostAddress()
                                        + ":" + mClientSocket.getPort();
                                DGLogUtils.d(TAG, "client connected: " + clientAddr);
                                postMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mCallback != null) mCallback.onClientConnected(clientAddr);
                                    }
                                });

                                // 阻塞读取当前客户端，断开后再接受下一个
                                readClientLoop(clientAddr);
                            } catch (IOException e) {
                                // An accept error while still running is logged and the loop tries
                                // again.
                                if (mRunning.get()) {
                                    DGLogUtils.e(TAG, "accept error: " + e.getMessage());
                                }
                            }
                        }
                    } catch (IOException e) {
                        // Cleared so that start() can be called again, e.g. once the port is free.
                        mRunning.set(false);
                        // A bind failure, for example a port in use, ends up here and is reported
                        // through onError.
                        DGLogUtils.e(TAG, "server start error: " + e.getMessage());
                        postMain(new Runnable() {
                            @Override
                            public void run() {
                                if (mCallback != null) mCallback.onError(e.getMessage());
                            }
                        });
                    }
                }
            });
        }

        public void stop() {
            // Cleared first so both the accept loop and readClientLoop stop at their next check.
            mRunning.set(false);
            // The socket of this run is taken now, so a start() right after this one keeps its
            // new socket.
            final ServerSocket serverSocket = mServerSocket;
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Closing the client socket unblocks readClientLoop's read, and closing the
                    // server socket unblocks accept.
                    closeQuietly(mIn);
                    closeQuietly(mOut);
                    closeQuietly(mClientSocket);
                    closeQuietly(serverSocket);
                    mIn = null;
                    mOut = null;
                    mClientSocket = null;
                    // The field is cleared only if no newer start() has replaced it.
                    if (mServerSocket == serverSocket) mServerSocket = null;
                    postMain(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallback != null) mCallback.onStopped();
                        }
                    });
                }
            });
        }

        private void postError(final String msg) {
            postMain(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) mCallback.onError(msg);
                }
            });
        }

        /**
         * Same as the client's: inline on the main thread, posted otherwise.
         */
        private void postMain(Runnable r) {
            if (Looper.myLooper() == Looper.getMainLooper()) r.run();
            else mHandler.post(r);
        }

        private void readClientLoop(String clientAddr) {
            // Read on each client, so a new size applies from the next accepted client.
            byte[] buf = new byte[mReadBufferSize];
            int len;
            try {
                // The loop ends when the client closes (-1), on an error, or once stop() clears
                // mRunning.
                while (mRunning.get() && (len = mIn.read(buf)) != -1) {
                    final byte[] data = new byte[len];
                    System.arraycopy(buf, 0, data, 0, len);
                    final int finalLen = len;
                    postMain(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallback != null) mCallback.onReceive(clientAddr, data, finalLen);
                        }
                    });
                }
            } catch (IOException e) {
                if (mRunning.get()) {
                    DGLogUtils.e(TAG, "client read error: " + e.getMessage());
                }
            } finally {
                // Clears the client fields so send() drops data until the next client; if stop()
                // already closed them, closing again does nothing more.
                closeQuietly(mIn);
                closeQuietly(mOut);
                closeQuietly(mClientSocket);
                mIn = null;
                mOut = null;
                mClientSocket = null;

                // Posted for every client that ends, including one cut off by stop().
                postMain(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) mCallback.onClientDisconnected(clientAddr);
                    }
                });
            }
        }
    }
}
