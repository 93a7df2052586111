/*
 * Wraps one non-blocking NIO SocketChannel that is bound to a fixed local address and port,
 * connects it to a remote endpoint, and reports connect outcomes and received bytes through a
 * callback. Callers run init() and then connect(). connect() polls until the connection completes,
 * fails or times out, and on success registers the channel for reads and starts a selector thread.
 * That thread hands each readable event to doRead(), which turns data into onReceiveData and
 * end-of-stream or read errors into onConnectResult(false). write() runs on the caller's thread
 * against the same channel, and close() stops the thread before it closes the selector and
 * channel.
 */
package cn.zenmerel.networkdebug.TCP.TCPClient;

import cn.zenmerel.networkdebug.Global.Global;
import cn.zenmerel.networkdebug.Utils.LogUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

public class TCPClientChannel {
    private SocketChannel socketChannel;
    private Selector selector;
    /**
     * Loop flag read by the selector thread. It is set true when a thread is started and false
     * before one is stopped, and the inner key loop also checks it, so a stop ends a batch of keys
     * early.
     */
    private boolean isRun = false;

    /**
     * Local address and port the channel is bound to in init(), before connecting.
     */
    private final String localHost;
    private final int localPort;

    private SelectorThread selectorThread;
    private TCPClientChannelCallback tcpClientChannelCallback;

    /**
     * 构造函数
     *
     * @param localHost             IP地址
     * @param localPort             端口号
     * @param tcpClientChannelCallback 回调函数
     */
    public TCPClientChannel(String localHost, int localPort, TCPClientChannelCallback tcpClientChannelCallback) {
        this.localHost = localHost;
        this.localPort = localPort;
        this.tcpClientChannelCallback = tcpClientChannelCallback;
    }

    /**
     * 初始化客户端通道
     *
     * @throws IOException IO异常
     */
    public void init() throws IOException {
        selector = Selector.open();

        socketChannel = SocketChannel.open();
        socketChannel.configureBlocking(false);
        // SO_REUSEADDR only takes effect if it is set before bind, so it must stay ahead of the
        // bind call.
        socketChannel.socket().setReuseAddress(true);

        // The key starts with OP_CONNECT interest. getConnectState() later registers the same
        // channel with the same selector for OP_READ, which replaces this interest set on the
        // existing key.
        socketChannel.register(selector, SelectionKey.OP_CONNECT);
        socketChannel.socket().bind(new InetSocketAddress(localHost, localPort));
    }

    /**
     * 连接到远程服务器
     *
     * @param remoteHost 远程服务器地址
     * @param remotePort 远程服务器端口
     * @throws IOException IO异常
     */
    public void connect(String remoteHost, int remotePort) throws IOException {
        // In non-blocking mode connect() only starts the handshake; whether it completed is
        // decided by getConnectState().
        socketChannel.connect(new InetSocketAddress(remoteHost, remotePort));

        int connectState = getConnectState();
        // Only state 0 starts the selector thread. A timeout (1) and an error (2) both report
        // false and leave the channel open until close().
        if (connectState == 0) {
            if (tcpClientChannelCallback != null) {
                tcpClientChannelCallback.onConnectResult(true);
            }

            isRun = true;
            setSelectorThreadEnable(true);
        } else if (connectState == 1) {
            if (tcpClientChannelCallback != null) {
                tcpClientChannelCallback.onConnectResult(false);
            }
        } else {
            if (tcpClientChannelCallback != null) {
                tcpClientChannelCallback.onConnectResult(false);
            }
        }
    }

    /**
     * 获取连接状态
     *
     * @return 连接状态 0:成功 1:超时 2:异常
     */
    private int getConnectState() {
        // Milliseconds spent polling, counted in 500 ms steps. For example, with a limit of 3000,
        // finishConnect is tried at 0, 500, … 3000 ms and the seventh failed try pushes the count
        // to 3500 and returns 1.
        int timeout = 0;

        while (true) {
            try {
                if (socketChannel.finishConnect()) {
                    // The channel must be non-blocking for register() to succeed, otherwise it
                    // throws IllegalBlockingModeException.
                    socketChannel.configureBlocking(false);
                    socketChannel.register(selector, SelectionKey.OP_READ);

                    return 0;
                }
            } catch (IOException e) {
                return 2;
            }

            timeout += 500;
            if (timeout > Global.TCP_CLIENT_CONNECT_TIMEOUT) {
                return 1;
            }

            try {
                // An interrupt during the wait is only printed, and polling carries on until
                // success, error or timeout.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 发送数据
     *
     * @param data 数据
     */
    public int write(byte[] data) throws IOException {
        // Writes can be partial on a non-blocking channel, so the loop keeps writing until the
        // buffer is drained. A run of 1000 consecutive zero-byte writes, about a second with the 1
        // ms sleeps, gives up. The returned count can therefore be smaller than data.length, and
        // the caller has to compare.
        ByteBuffer buffer = ByteBuffer.wrap(data);
        int totalBytesWritten = 0;
        int maxRetries = 1000; // 最大重试次数
        int retries = 0;

        while (buffer.hasRemaining()) {
            try {
                // Reads the field once, so a close() on another thread is seen as null and the
                // method returns what was written so far, which is 0 after close().
                SocketChannel channel = socketChannel;
                if (channel == null) {
                    return totalBytesWritten;
                }

                int bytesWritten = channel.write(buffer);
                totalBytesWritten += bytesWritten;

                if (bytesWritten != 0) {
                    // Any progress resets the counter, so only consecutive stalls count towards
                    // the limit.
                    retries = 0;
                    continue;
                }

                // 写入缓冲区已满，等待一段时间再尝试
                if (++retries >= maxRetries) {
                    break; // 超过最大重试次数，跳出循环
                }
                try {
                    Thread.sleep(1); // 等待1毫秒
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return totalBytesWritten;
                }
            } catch (IOException e) {
                LogUtil.tcpClientLog("socketChannel write exception:" + e.getMessage());

                break;
            }
        }
        return totalBytesWritten;
    }

    /**
     * Does a single read of at most READ_BUFFER_SIZE bytes. After a positive read the buffer
     * position equals len, so exactly the bytes read are copied; for example, 10 bytes yield a
     * 10-byte array. A result of 0 or -1 carries null data.
     */
    private ReadData read() throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(Global.READ_BUFFER_SIZE);
        int len = socketChannel.read(buffer);

        if (len > 0) {
            int limit = buffer.position();

            byte[] bytes = new byte[limit];
            System.arraycopy(buffer.array(), 0, bytes, 0, limit);

            return new ReadData(len, bytes);
        }

        return new ReadData(len, null);
    }

    /**
     * Any running thread is stopped first, and waited for, so at most one selector thread runs and
     * close() clears nothing that it still uses. Interrupting a thread blocked in select() makes
     * select() return.
     */
    private void setSelectorThreadEnable(boolean enable) {
        if (selectorThread != null) {
            isRun = false;
            selectorThread.interrupt();
            try {
                selectorThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            selectorThread = null;
        }

        if (enable) {
            isRun = true;
            selectorThread = new SelectorThread();
            selectorThread.start();
        }
    }

    /**
     * Selector线程
     */
    private class SelectorThread extends Thread {
        @Override
        public void run() {

            while (isRun && !isInterrupted()) {
                try {
                    int n = selector.select();
                    if (n == 0) {
                        continue;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();
                while (iterator.hasNext() && isRun == true) {
                    SelectionKey selectionKey = iterator.next();
                    if (selectionKey.isValid()) {
                        if (selectionKey.isReadable()) {
                            doRead();
                        }
                    }

                    // The selector never clears its selected-key set, so without this removal the
                    // same key would be handled again on every pass.
                    iterator.remove();
                }
            }
        }
    }


    /**
     * 读取数据
     */
    private void doRead() {
        try {
            ReadData readData = read();
            // Zero bytes are ignored. -1 means the peer closed its side, and it is reported as
            // onConnectResult(false) once: the key is cancelled so the selector stops reporting it.
            if (readData.getLen() > 0) {
                if (tcpClientChannelCallback != null) {
                    tcpClientChannelCallback.onReceiveData(readData.getData());
                }
            } else if (readData.getLen() == -1) {
                socketChannel.keyFor(selector).cancel();
                //回调断开连接
                if (tcpClientChannelCallback != null) {
                    tcpClientChannelCallback.onConnectResult(false);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();

            LogUtil.tcpClientLog("socketChannel read exception:" + e.getMessage());
            // A reset connection fails every later read, so it is reported as a drop too, once.
            socketChannel.keyFor(selector).cancel();
            if (tcpClientChannelCallback != null) {
                tcpClientChannelCallback.onConnectResult(false);
            }
        }
    }

    /**
     * 关闭通道
     */
    public void close() {
        setSelectorThreadEnable(false);

        try {
            if (selector != null) {
                selector.close();
                selector = null;
            }

            if (socketChannel != null) {
                socketChannel.close();
                socketChannel = null;
            }

        } catch (IOException e) {

        } finally {
            selector = null;
            socketChannel = null;
        }
    }


    /**
     * 内部类，读取数据
     */
    private class ReadData {
        int len;
        byte[] data;

        ReadData(int len, byte[] data) {
            this.len = len;
            this.data = data;
        }

        public int getLen() {
            return len;
        }

        public byte[] getData() {
            return data;
        }
    }

    /**
     * SocketChannel回调函数
     */
    public interface TCPClientChannelCallback {
        void onConnectResult(boolean isConnected);

        void onReceiveData(byte[] data);
    }
}
