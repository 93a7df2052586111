/*
 * Binds a non-blocking DatagramChannel to a local host and port, waits on a Selector from a
 * background thread, and hands each datagram with its sender's address to a callback; write()
 * sends a buffer to any given address. Calls go constructor, init(), start(), then write() as
 * needed and close(). The reader thread and setSelectorThreadEnable share isRun, and stopping
 * interrupts the thread and waits for it to end.
 */
package cn.zenmerel.networkdebug.UDP.UDPServer;

import cn.zenmerel.networkdebug.Global.Global;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;

public class UDPServerChannel {

    private class ReadData{
        int len;
        byte[] data;
        SocketAddress socketAddress;

        ReadData(int len, byte[] data, SocketAddress socketAddress){
            this.len = len;
            this.data = data;
            this.socketAddress = socketAddress;
        }

        public int getLen() {
            return len;
        }

        public byte[] getData() {
            return data;
        }

        public SocketAddress getSocketAddress() {
            return socketAddress;
        }
    }

    /**
     * Called on the reader thread with a byte array trimmed to the datagram's length.
     */
    public interface UDPServerChannelCallback{
        void onReceiveData(SocketAddress socketAddress, byte[] data);
    }

    private Selector selector;
    private DatagramChannel datagramChannel;

    private String localHost;
    private int localPort;
    private UDPServerChannelCallback udpServerChannelCallback;

    private boolean isRun = false;

    private SelectorThread selectorThread;

    public UDPServerChannel(String localHost, int localPort, UDPServerChannelCallback callback){
        this.localHost = localHost;
        this.localPort = localPort;
        udpServerChannelCallback = callback;
    }

    public void init() throws IOException {
        selector = Selector.open();
        datagramChannel = DatagramChannel.open();
        // A channel must be non-blocking before it registers with a Selector; in blocking mode
        // register() throws IllegalBlockingModeException.
        datagramChannel.configureBlocking(false);
        datagramChannel.socket().setReuseAddress(true);
        datagramChannel.register(selector, SelectionKey.OP_READ);
        // An unresolvable localHost or a port already in use throws here, after the channel is
        // registered.
        datagramChannel.socket().bind(new InetSocketAddress(localHost, localPort));
    }

    public void start(){
        isRun = true;
        setSelectorThreadEnable(true);
    }

    /**
     * Called from start() while a reader already runs, this stops and joins the old thread before
     * a new one begins; the interrupt wakes a thread blocked in select().
     */
    private void setSelectorThreadEnable(boolean enable){
        if(selectorThread != null){
            isRun = false;
            selectorThread.interrupt();
            try {
                selectorThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            selectorThread = null;
        }

        if(enable){
            isRun = true;
            selectorThread = new SelectorThread();
            selectorThread.start();
        }
    }

    private class SelectorThread extends Thread{
        @Override
        public void run() {
            while (isRun && !isInterrupted()){
                try {
                    // select() blocks until a key is ready or the thread is interrupted; a zero
                    // count sends the loop back to recheck isRun.
                    if(selector.select() == 0){
                        continue;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                for(Iterator<SelectionKey> it = selector.selectedKeys().iterator(); it.hasNext() && isRun;){
                    SelectionKey key = it.next();
                    if(key.isValid() && key.isReadable()){
                        doRead();
                    }
                    // The selected set is not cleared by select(), so a handled key is removed
                    // here or the next pass would report it again.
                    it.remove();
                }
            }
        }
    }

    private void doRead(){
        ReadData readData = read();

        if(readData.getLen() == 0){

        }else{
            if(udpServerChannelCallback != null){
                udpServerChannelCallback.onReceiveData(readData.getSocketAddress(), readData.getData());
            }
        }
    }

    /**
     * A datagram is sent whole or not at all, so each send() returns the full remaining length or
     * 0. For a 100-byte buffer that gets 0 twice and then 100, the loop sleeps twice and returns
     * 100; after 1000 zeros in a row it returns 0. An IOException ends the loop with the count so
     * far.
     */
    public int write(SocketAddress socketAddress, byte[] buffer){
        int writeSize = 0;
        int sleepCount = 0;
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        try {
            while (byteBuffer.hasRemaining()){
                if(datagramChannel == null){
                    break;
                }
                int rc = datagramChannel.send(byteBuffer, socketAddress);
                writeSize += rc;
                if(rc == 0){
                    // nothing sent: retry up to 1000 times with a short pause
                    sleepCount++;
                    if(sleepCount < 1000){
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e){
                            e.printStackTrace();
                            break;
                        }
                    }else{
                        break;
                    }
                }else{
                    sleepCount = 0;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return writeSize;
    }

    private ReadData read(){
        try {
            ByteBuffer byteBuffer = ByteBuffer.allocate(Global.READ_BUFFER_SIZE);
            byteBuffer.clear();
            // In non-blocking mode receive() returns null and writes nothing when no datagram
            // waits, so len is 0 and doRead drops it. A datagram longer than READ_BUFFER_SIZE is
            // cut to the buffer's size and the rest is silently discarded.
            SocketAddress socketAddress = datagramChannel.receive(byteBuffer);
            int len = byteBuffer.position();
            byte[] readData = new byte[len];
            System.arraycopy(byteBuffer.array(), 0, readData, 0, len);
            return new ReadData(readData.length, readData, socketAddress);
        } catch (IOException e) {
            return new ReadData(0, null, null);
        }
    }

    /**
     * The reader thread stops, and is waited for, before the channel and selector close. The
     * fields end null either way, so a later write() sends nothing and returns 0.
     */
    public void close(){

        setSelectorThreadEnable(false);

        try {
            if(datagramChannel != null){
                datagramChannel.close();
                datagramChannel = null;
            }
            if(selector != null){
                selector.close();
                selector = null;
            }
        } catch (IOException e) {

        }finally {
            datagramChannel = null;
            selector = null;
        }
    }
}
