/*
 * Joins a UDP multicast group on the device's active network interface and passes every datagram
 * it receives to a callback, while write() sends buffers to the same group address and port. Calls
 * go constructor, init() to open the socket and join, start() to launch the reader thread, then
 * close(). The reader loop and setSelectorThreadEnable share isRun and selectorThread. Each
 * blocking receive is cut off by a 5 s timeout, so the loop rechecks isRun at least that often.
 * The callback runs on the reader thread, not on the caller's.
 */
package cn.zenmerel.networkdebug.UDP.UDPMulticast;

import android.content.Context;

import cn.zenmerel.networkdebug.Config.IPInfoBean;
import cn.zenmerel.networkdebug.Global.Global;
import cn.zenmerel.networkdebug.Utils.SystemUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;

public class UDPMulticastSocket {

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
     * Receives the sender's address and a byte array trimmed to the datagram's length.
     */
    public interface UDPMulticastChannelCallback{
        void onReceiveData(SocketAddress socketAddress, byte[] data);
    }

    private Context context;
    private String multHost;
    private int localPort;
    private boolean isLoopBack;
    private int ttl;

    private UDPMulticastChannelCallback udpMulticastChannelCallback;

    /**
     * Loop condition for the reader thread; setSelectorThreadEnable clears it before interrupting
     * an old reader.
     */
    private boolean isRun;
    private IPInfoBean localIPInfo;

    private MulticastSocket multicastSocket;
    private SelectorThread selectorThread;

    public UDPMulticastSocket(Context context, UDPMulticastBean multicastBean, UDPMulticastChannelCallback callback){
        this.context = context;
        multHost = multicastBean.getMulticastHost();
        localPort = multicastBean.getMulticastPort();
        isLoopBack = multicastBean.isLoopback();
        ttl = multicastBean.getTtl();

        this.udpMulticastChannelCallback = callback;
    }

    public void init() throws IOException {

        // Binds to localPort; the same port is the group port used by joinGroup and by write().
        multicastSocket = new MulticastSocket(localPort);
        multicastSocket.setReuseAddress(true);
        // The timeout makes receive() throw after 5 s with no data, which the reader catches so it
        // can recheck isRun and its interrupt flag.
        multicastSocket.setSoTimeout(5 * 1000);
        multicastSocket.setReceiveBufferSize(Global.READ_BUFFER_SIZE);
        multicastSocket.setTimeToLive(ttl);

        // This interface carries both the outgoing group traffic and the group membership joined
        // below.
        NetworkInterface anInterface = SystemUtil.getActiveNetworkInterface(context);
        multicastSocket.setNetworkInterface(anInterface);
        // For MulticastSocket, an argument of true disables local loopback, so this host's own
        // group sends are read back only when the user chose loopback.
        multicastSocket.setLoopbackMode(!isLoopBack);

        // A name that cannot be resolved throws out of init() as an IOException after the socket
        // options above are already set.
        InetAddress inetAddress = InetAddress.getByName(multHost);
        SocketAddress socketAddress = new InetSocketAddress(inetAddress, localPort);
        multicastSocket.joinGroup(socketAddress, anInterface);
    }

    public void start(){
        isRun = true;

        setSelectorThreadEnable(true);
    }

    private void doRead(){
        ReadData readData = read();

        if(readData.getLen() == 0){

        }else{
            if(udpMulticastChannelCallback != null){
                udpMulticastChannelCallback.onReceiveData(readData.getSocketAddress(), readData.getData());
            }
        }
    }

    /**
     * Needs init() first, since multicastSocket is null before it and after close(). The host is
     * resolved on each call, and the result is the requested length, e.g. 20 for a 20-byte buffer,
     * not a count reported by the socket.
     */
    public int write(byte[] buffer) throws IOException {
        DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(multHost), localPort);
        multicastSocket.send(datagramPacket);

        return buffer.length;
    }

    /**
     * Any running reader is interrupted before a new one starts; it ends once its current receive
     * returns, which the timeout bounds to about 5 s.
     */
    private void setSelectorThreadEnable(boolean enable){
        if(selectorThread != null){
            isRun = false;
            selectorThread.interrupt();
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
            // Each receive timeout lands in the catch below and the loop goes round again, so the
            // thread ends only once isRun is false or it has been interrupted.
            while (isRun && !isInterrupted()){

                try {
                    // A fresh buffer per datagram, then a copy trimmed to recPacket.getLength(): a
                    // 12-byte datagram reaches the callback as a 12-byte array.
                    byte[] recBuffer = new byte[Global.READ_BUFFER_SIZE];
                    DatagramPacket recPacket = new DatagramPacket(recBuffer, recBuffer.length);
                    multicastSocket.receive(recPacket);
                    byte[] readData = new byte[recPacket.getLength()];
                    System.arraycopy(recPacket.getData(), 0, readData, 0, recPacket.getLength());

                    if(udpMulticastChannelCallback != null){
                        udpMulticastChannelCallback.onReceiveData(recPacket.getSocketAddress(), readData);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Blocks for up to the 5 s timeout; any IOException, the timeout included, comes back as len 0
     * with null data and address.
     */
    private ReadData read(){
        try {
            byte[] recBuffer = new byte[Global.READ_BUFFER_SIZE];
            DatagramPacket recPacket = new DatagramPacket(recBuffer, recBuffer.length);
            multicastSocket.receive(recPacket);
            byte[] readData = new byte[recPacket.getLength()];
            System.arraycopy(recPacket.getData(), 0, readData, 0, recPacket.getLength());

            return new ReadData(readData.length, readData, recPacket.getSocketAddress());
        } catch (IOException e) {
            return new ReadData(0, null, null);
        }
    }

    /**
     * The reader stops first, then the socket leaves the group and closes. The socket closes and
     * the field is nulled even if leaving fails, so a second call does nothing.
     */
    public void close(){
        setSelectorThreadEnable(false);
        try {
            if(multicastSocket != null){
                multicastSocket.leaveGroup(InetAddress.getByName(multHost));
                multicastSocket.close();
            }

        } catch (IOException e) {
            multicastSocket.close();
        }finally {
            multicastSocket = null;
        }
    }
}
