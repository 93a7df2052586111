/*
 * Runs a non-blocking TCP listener on one host and port with a java.nio Selector, accepting
 * clients and reading their data on one background thread, and reports each new client, each
 * disconnect and each block of received data to a callback. init opens and binds the selector and
 * server channel and must run before setAcceptThreadEnable(true), because the thread selects on
 * that selector. Accepted clients are registered for reads on the same selector, so that one
 * thread reads every client, while the owner sends with write on a channel it got from the
 * callback. close stops the thread before it closes the selector and the server channel.
 */
package cn.zenmerel.networkdebug.TCP.TCPServer;

import cn.zenmerel.networkdebug.Global.Global;
import cn.zenmerel.networkdebug.Utils.LogUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

public class TCPServerChannel {

    private Selector selector;

    private ServerSocketChannel serverSocketChannel;

    private AcceptThread acceptThread;

    /**
     * The run flag checked by both loops in AcceptThread; setAcceptThreadEnable sets and clears
     * it.
     */
    private boolean isStart = false;

    private String localHost;
    private int localPort;

    private TCPServerChannelCallback tcpServerChannelCallback;

    public TCPServerChannel(String host, int port, TCPServerChannelCallback tcpServerChannelCallback) {
        this.localHost = host;
        this.localPort = port;
        this.tcpServerChannelCallback = tcpServerChannelCallback;
    }

    public void init() throws IOException {
        // The channel is made non-blocking before it is registered, because a Selector throws
        // IllegalBlockingModeException for a blocking channel. Any IOException, such as the port
        // already being in use at bind, goes to the caller.
        selector = Selector.open();
        serverSocketChannel = ServerSocketChannel.open();
        serverSocketChannel.configureBlocking(false);
        // Set before bind, since the option only affects binding.
        serverSocketChannel.socket().setReuseAddress(true);//允许地址复用
        serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);//侦听连接事件
        serverSocketChannel.socket().bind(new InetSocketAddress(localHost, localPort));
    }

    public int write(SocketChannel socketChannel, byte[] data) {
        // Loops until all of data is sent or it gives up. A non-blocking channel accepts 0 bytes
        // while its send buffer is full, so each 0 write waits 1 ms and counts, any write that
        // sends bytes resets the count, and 1000 zero writes in a row (a second or more) end the
        // loop. The return is the number of bytes actually sent, which is less than data.length
        // after a give-up, an interrupt or an IOException; e.g. 4 of 10 bytes sent before an
        // exception returns 4.
        ByteBuffer writeBuffer = ByteBuffer.wrap(data);
        int writeLen = 0;
        //连续写入0字节的次数
        int retries = 0;
        while (writeBuffer.hasRemaining()) {
            try {
                int bytesWritten = socketChannel.write(writeBuffer);
                writeLen += bytesWritten;
                if (bytesWritten == 0) {
                    retries++;
                    if (retries < 1000) {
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
                    retries = 0;
                }
            } catch (IOException e) {
                LogUtil.tcpServerLog("TCP Server write data exception:" + e.getMessage());
                break;
            }
        }
        return writeLen;
    }

    private ReadData read(SocketChannel socketChannel) throws IOException {
        // A new buffer per call caps one result at Global.READ_BUFFER_SIZE bytes; a larger burst
        // is read over several calls as the selector reports the channel readable again.
        ByteBuffer readByteBuffer = ByteBuffer.allocate(Global.READ_BUFFER_SIZE);
        readByteBuffer.clear();
        int bytesRead = socketChannel.read(readByteBuffer);
        if (bytesRead > 0) {
            // The buffer was cleared before one read, so position() equals bytesRead here.
            int len = readByteBuffer.position();
            byte[] data = new byte[len];
            System.arraycopy(readByteBuffer.array(), 0, data, 0, len);
            return new ReadData(bytesRead, data);
        } else {
            // bytesRead is 0 or -1 here, and -1 means the client closed its end.
            return new ReadData(bytesRead, null);
        }
    }

    /**
     * Stops any running thread first by clearing isStart and interrupting it, and waits for it to
     * end, so close() clears nothing that it still uses. Interrupting a thread blocked in select()
     * makes it return at once.
     */
    public void setAcceptThreadEnable(boolean enable) {
        if (null != acceptThread) {
            isStart = false;
            acceptThread.interrupt();
            try {
                acceptThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            acceptThread = null;
        }

        // false only stops; true starts a fresh thread after any old one has ended, so calling it
        // twice with true still leaves one thread running.
        if (enable) {
            isStart = true;
            acceptThread = new AcceptThread();
            acceptThread.start();
        }
    }

    private void doAccept(SelectionKey key) {
        // The client is made non-blocking before registering, as the selector requires, and is
        // registered on the key's selector so the accept thread reads it; the callback then gets
        // isAccept true. An IOException is only logged, and no client is reported.
        try {
            ServerSocketChannel serverChannel = (ServerSocketChannel) key.channel();
            SocketChannel clientChannel = serverChannel.accept();
            clientChannel.configureBlocking(false);
            //在与客户端连接成功后，为客户端通道注册SelectionKey.OP_READ事件。
            clientChannel.register(key.selector(), SelectionKey.OP_READ);
            if (null != tcpServerChannelCallback) {
                tcpServerChannelCallback.onAcceptResult(clientChannel, true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.tcpServerLog("ServerSocketChannel accept exception:" + e.getMessage());
        }
    }

    private void doRead(SelectionKey key) {
        // A positive length hands the bytes on, and 0 does nothing. At -1 the channel is closed
        // and its key cancelled so the selector stops returning it, and the callback gets isAccept
        // false. The callback always receives the same channel object that doAccept reported, so
        // the owner can match it against the clients it stored.
        SocketChannel channel = (SocketChannel) key.channel();

        try {
            ReadData readData = read(channel);
            if (readData.getLen() > 0) {
                if (null != tcpServerChannelCallback) {
                    tcpServerChannelCallback.onReceiveData(channel, readData.getData());
                }
            } else if (readData.getLen() == -1) {
                //客户端已断开
                channel.close();
                key.cancel();
                if (null != tcpServerChannelCallback) {
                    tcpServerChannelCallback.onAcceptResult(channel, false);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.tcpServerLog("ServerSocketChannel read exception:" + e.getMessage());
            // A reset connection fails every later read, so the client is dropped as at -1.
            try {
                channel.close();
            } catch (IOException closeException) {
                closeException.printStackTrace();
            }
            if (null != tcpServerChannelCallback) {
                tcpServerChannelCallback.onAcceptResult(channel, false);
            }
        }
    }

    public void close() {
        // The thread is stopped and joined first so that no select is running when the selector
        // closes. The finally block nulls both fields even when a close throws, so a second close
        // does nothing.
        setAcceptThreadEnable(false);
        try {
            if (null != selector) {
                selector.close();
                selector = null;
            }

            if (null != serverSocketChannel) {
                serverSocketChannel.close();
                serverSocketChannel = null;
            }
        } catch (IOException e) {
        } finally {
            selector = null;
            serverSocketChannel = null;
        }
    }

    private class AcceptThread extends Thread {
        @Override
        public void run() {
            // select blocks until a key is ready or the thread is interrupted, and a result of 0
            // goes back to recheck both flags. Each handled key is removed from the selected set
            // because the selector never removes it and would return it again; the inner loop also
            // stops as soon as isStart is cleared.
            while (isStart && !isInterrupted()) {
                try {
                    int n = selector.select();
                    if (n == 0) {
                        continue;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }


                Iterator<SelectionKey> it = selector.selectedKeys().iterator();
                while (it.hasNext() && isStart) {
                    SelectionKey key = it.next();
                    if (key.isAcceptable()) {// 若选择键的IO事件是“连接就绪”事件，就调用doAccept()
                        doAccept(key);
                    }
                    if (key.isReadable()) {// 若选择键的IO事件是“可读”事件,读取数据
                        doRead(key);
                    }
                    it.remove();
                }
            }
        }
    }

    /**
     * onAcceptResult gets true for a new client and false for one that closed or failed;
     * onReceiveData gets a fresh array exactly as long as the bytes read. Both are called on the
     * accept thread, not the UI thread.
     */
    public interface TCPServerChannelCallback {
        void onAcceptResult(SocketChannel socketChannel, boolean isAccept);

        void onReceiveData(SocketChannel socketChannel, byte[] data);
    }

    private class ReadData {
        /**
         * len is the raw read result (a byte count, 0 or -1), and data is null unless len is above
         * 0.
         */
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

}
