/*
 * Wraps a non-blocking UDP DatagramChannel bound to a chosen local address and port, which sends
 * to one fixed target and reports incoming datagrams through a callback. Callers run init() to
 * open, configure and bind the channel and its selector, then start() to launch a background
 * SelectorThread. That thread waits for readable keys and hands each received datagram's bytes to
 * UDPClientChannelCallback. write() sends from the caller's thread and retries briefly when the
 * send buffer is full. close() stops the thread before closing and nulling the channel and
 * selector.
 */
package cn.zenmerel.networkdebug.UDP.UDPClient;

import cn.zenmerel.networkdebug.Global.Global;
import cn.zenmerel.networkdebug.Utils.LogUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;

public class UDPClientChannel {

    /**
     * Null before init() and again after close(); write() checks it and returns 0 instead of
     * sending.
     */
    private DatagramChannel datagramChannel;
    private Selector selector;
    /**
     * Loop flag shared with SelectorThread; both the outer select loop and the inner key loop test
     * it, so clearing it stops either one.
     */
    private boolean isRun = false;
    private UDPClientChannelCallback udpClientChannelCallback;
    private SelectorThread selectorThread;
    private String targetHost;
    private int targetPort;
    private String localHost;
    private int localPort;

    public UDPClientChannel(String localHost, int localPort, String targetHost, int targetPort, UDPClientChannelCallback callback) {
        this.localHost = localHost;
        this.localPort = localPort;
        this.targetHost = targetHost;
        this.targetPort = targetPort;
        this.udpClientChannelCallback = callback;
    }

    public void init() throws IOException {
        // 创建选择器
        selector = Selector.open();
        datagramChannel = DatagramChannel.open();
        // Must be non-blocking before register(), which rejects a blocking channel; it also makes
        // receive() and send() return at once instead of waiting.
        datagramChannel.configureBlocking(false);
        // 允许广播
        datagramChannel.socket().setBroadcast(true);
        // 设置可重用地址
        datagramChannel.socket().setReuseAddress(true);
        // 向选择器注册通道
        datagramChannel.register(selector, SelectionKey.OP_READ);
        datagramChannel.socket().bind(new InetSocketAddress(localHost, localPort));
    }

    public void start() throws IOException {
        isRun = true;
        setSelectorThreadEnable(true);
    }

    /**
     * Always stops any running thread first, and waits for it, so calling start() twice never
     * leaves two readers on one selector and close() clears nothing that it still uses.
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

    private class SelectorThread extends Thread {
        @Override
        public void run() {
            while (isRun && !isInterrupted()) {
                int readyChannels = 0;
                try {
                    // Blocks until the channel is readable or the selector is woken; interrupt()
                    // from setSelectorThreadEnable wakes it so the loop condition is checked
                    // again.
                    readyChannels = selector.select();
                    if (readyChannels == 0) {
                        continue;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    LogUtil.udpClientLog(" selector.select()\u5f02\u5e38\uff1a" + e.getMessage());
                }
                Iterator<SelectionKey> keys = selector.selectedKeys().iterator();

                // 循环取可用的key
                while (keys.hasNext() && isRun) {
                    SelectionKey sk = keys.next();
                    // 如果其通道可读
                    if (sk.isValid() && sk.isReadable()) {
                        doRead();
                    }
                    // The selector never clears its selected-key set by itself, so without this
                    // removal the same key would be reported again after the next select().
                    keys.remove();
                }
            }
        }
    }

    public void doRead() {
        // 读取数据
        ReadData readData = read();

        // A zero length means no datagram was waiting or receive() failed, and the callback is
        // skipped. When reached from SelectorThread, onReceiveData runs on that background thread.
        if (readData.getLen() != 0 && udpClientChannelCallback != null) {
            // 输出读取的数据
            udpClientChannelCallback.onReceiveData(readData.getData());
        }
    }

    public int write(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        int sendCount = 0;
        int alreadySendCount = 0;
        int retryCount = 0;
        // A datagram goes out whole or not at all, so each pass either empties the buffer or sends
        // 0 bytes. On zero sends the loop sleeps 1 ms for attempts 1 to 999 and gives up on the
        // 1000th. A 100-byte array that never goes out returns 0 after about a second, and one
        // success returns 100.
        while (buffer.hasRemaining()) {
            try {
                if (datagramChannel == null) {
                    return alreadySendCount;
                }
                // A new InetSocketAddress is built on each attempt, so targetHost is resolved
                // again every time.
                sendCount = datagramChannel.send(buffer, new InetSocketAddress(targetHost, targetPort));
            } catch (IOException e) {
                LogUtil.udpClientLog("datagramChannel send exception:" + e.getMessage());
                break;
            }
            alreadySendCount += sendCount;
            if (sendCount == 0) {
                // 可能缓冲区满了，需要等待
                if (++retryCount < 1000) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                } else {
                    break;
                }
            } else {
                retryCount = 0;
            }
        }
        return alreadySendCount;
    }

    private ReadData read() {
        int readSize;
        try {
            // 创建读取的缓冲区
            ByteBuffer buffer = ByteBuffer.allocate(Global.READ_BUFFER_SIZE);
            buffer.clear();
            // In non-blocking mode receive() returns without data when nothing is queued, leaving
            // position at 0. A datagram longer than READ_BUFFER_SIZE keeps only its first bytes.
            datagramChannel.receive(buffer);
            // The position after receive() is the byte count; a 12-byte datagram leaves position
            // 12 and copies array slots 0 to 11.
            readSize = buffer.position();
            byte[] readData = new byte[readSize];
            System.arraycopy(buffer.array(), 0, readData, 0, readSize);
            return new ReadData(readSize, readData);
        } catch (IOException e) {
            readSize = 0;
            LogUtil.udpClientLog("datagramChannel receive exception:" + e.getMessage());
        }
        return new UDPClientChannel.ReadData(readSize, null);
    }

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

    public void close() {
        // Stops and joins the selector thread first, so it is not inside select() or receive()
        // when the selector and channel close below.
        setSelectorThreadEnable(false);
        try {
            if (datagramChannel != null) {
                if (datagramChannel.isConnected()) {
                    datagramChannel.disconnect();
                }
                datagramChannel.close();
                datagramChannel = null;
            }
            if (selector != null) {
                selector.close();
                selector = null;
            }
        } catch (IOException e) {

        } finally {
            // Nulled again here so even a failed close leaves both references null, and later
            // write() calls return 0.
            datagramChannel = null;
            selector = null;
        }

    }

    public interface UDPClientChannelCallback {

        void onReceiveData(byte[] bytes);
    }

}
