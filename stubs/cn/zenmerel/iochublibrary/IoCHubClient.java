// Part of the IoCHub SDK stand-in (the SDK can't be had): one node's connection to the relay.
package cn.zenmerel.iochublibrary;

import cn.zenmerel.iochublibrary.callback.EventListener;
import cn.zenmerel.iochublibrary.callback.LANScanCallback;
import cn.zenmerel.iochublibrary.config.AccessMode;
import cn.zenmerel.iochublibrary.config.InitConfig;
import cn.zenmerel.iochublibrary.error.IoCHubException;
import cn.zenmerel.iochublibrary.lan.LANDevice;
import cn.zenmerel.iochublibrary.relay.Frame;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the connection logic inside the IoCHub SDK: one node logged in to the stand-in
 * relay (relay.RelayServer) with its sessions. Events fire on the reader thread; frames leave
 * through a writer thread, so no call blocks the caller on the network.
 */
public class IoCHubClient {
    // Every session here is forwarded by the relay, shown by the app as R.string.forward.
    public static final int TRANSFER_FORWARD = 2;

    private final String nodeId;
    private final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    private final Queue<LANScanCallback> scans = new ConcurrentLinkedQueue<>();
    private final BlockingQueue<Frame> sendQueue = new LinkedBlockingQueue<>();
    private final AtomicInteger queuedBytes = new AtomicInteger();
    private volatile EventListener listener;
    private volatile InitConfig config = new InitConfig.Builder().build();
    private volatile AccessMode accessMode = new AccessMode(0, null);
    private volatile boolean loggedIn;
    private volatile int natType = -1;
    private boolean running;
    private Socket socket;
    private Thread writer;

    public IoCHubClient(String nodeId) {
        this.nodeId = nodeId;
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    // 701 while connected, 703 for a size that is not positive.
    public synchronized int setConfig(InitConfig config) {
        if (running) return 701;
        if (config.getMaxConnSize() <= 0 || config.getSendSizePerPackage() <= 0
                || config.getSendBufferSize() <= 0 || config.getReceiveBufferSize() <= 0) return 703;
        this.config = config;
        return 0;
    }

    public InitConfig getConfig() {
        return config;
    }

    public synchronized int setAccessMode(AccessMode accessMode) {
        this.accessMode = accessMode;
        if (loggedIn) sendQueue.add(new Frame(Frame.MODE, accessMode.getMode(), accessMode.getSessionKey()));
        return 0;
    }

    public AccessMode getAccessMode() {
        return accessMode;
    }

    // Connects and logs in on a new thread, which then reads; the result comes through onStartResult.
    public synchronized void start(final InetSocketAddress relay) throws IoCHubException {
        if (running) throw new IoCHubException(101);
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                connectAndRead(relay);
            }
        }, "IoCHubClient-" + nodeId).start();
    }

    private void connectAndRead(InetSocketAddress relay) {
        Socket connected = new Socket();
        DataInputStream in;
        try {
            connected.connect(new InetSocketAddress(relay.getHostString(), relay.getPort()), 5000);
            in = new DataInputStream(new BufferedInputStream(connected.getInputStream()));
            final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(connected.getOutputStream()));
            synchronized (this) {
                if (!running) {
                    connected.close();
                    return;
                }
                socket = connected;
                writer = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        writeLoop(out);
                    }
                }, "IoCHubClient-writer-" + nodeId);
                writer.start();
                sendQueue.add(new Frame(Frame.LOGIN, nodeId, accessMode.getMode(), accessMode.getSessionKey()));
            }
        } catch (IOException e) {
            closeQuietly(connected);
            synchronized (this) {
                running = false;
            }
            if (listener != null) listener.onStartResult(false, 104);
            return;
        }
        try {
            while (true) {
                handle(Frame.read(in));
            }
        } catch (IOException e) {
            connectionLost(connected);
        }
    }

    private void writeLoop(DataOutputStream out) {
        try {
            while (true) {
                Frame frame = sendQueue.take();
                frame.write(out);
                if (frame.getType() == Frame.DATA) queuedBytes.addAndGet(-frame.getBytes(1).length);
                if (sendQueue.isEmpty()) out.flush();
            }
        } catch (InterruptedException | IOException e) {
            // stopped, or the reader reports the lost connection
        }
    }

    private void handle(Frame frame) {
        EventListener listener = this.listener;
        switch (frame.getType()) {
            case Frame.LOGIN_RESULT:
                int code = frame.getInt(0);
                if (code == 0) {
                    loggedIn(frame.getString(1), frame.getInt(2));
                } else {
                    stop();
                }
                if (listener != null) listener.onStartResult(code == 0, code);
                break;
            case Frame.OPENED:
                sessions.put(frame.getInt(0), new Session(frame.getString(1)));
                if (listener != null) listener.onSessionOpenSuccess(frame.getInt(0), frame.getString(1));
                break;
            case Frame.OPEN_FAILED:
                if (listener != null) listener.onSessionOpenFailure(frame.getString(0), frame.getInt(1));
                break;
            case Frame.DATA:
                Session session = sessions.get(frame.getInt(0));
                if (session == null) break;
                int waiting = session.append(frame.getBytes(1), config.getReceiveBufferSize());
                if (listener == null) break;
                if (waiting < 0) {
                    listener.onException(402);
                } else {
                    listener.onSessionRead(frame.getInt(0), waiting);
                }
                break;
            case Frame.CLOSED:
                if (sessions.remove(frame.getInt(0)) != null && listener != null) {
                    listener.onSessionClose(frame.getInt(0), frame.getString(1));
                }
                break;
            case Frame.NODES:
                ArrayList<LANDevice> devices = new ArrayList<>();
                for (int i = 0; i < frame.size(); i++) {
                    devices.add(new LANDevice(frame.getString(i)));
                }
                LANScanCallback callback = scans.poll();
                if (callback != null) callback.onScanResult(devices);
                break;
        }
    }

    // The relay reports the address it sees. The same as the local socket address means no NAT
    // on the way (4, fixed IP); a translated address that kept the port is taken as a
    // port-restricted cone NAT (3), one that changed the port as a symmetric NAT (16).
    private synchronized void loggedIn(String seenHost, int seenPort) {
        if (socket == null) return;
        boolean samePort = socket.getLocalPort() == seenPort;
        boolean sameHost = socket.getLocalAddress().getHostAddress().equals(seenHost);
        natType = sameHost && samePort ? 4 : samePort ? 3 : 16;
        loggedIn = true;
    }

    // An unexpected end: a failed login, or an exception on each session and 600.
    private void connectionLost(Socket lost) {
        boolean wasLoggedIn = loggedIn;
        List<Integer> dropped;
        synchronized (this) {
            if (socket != lost) return;
            dropped = new ArrayList<>(sessions.keySet());
        }
        stop();
        EventListener listener = this.listener;
        if (listener == null) return;
        if (!wasLoggedIn) {
            listener.onStartResult(false, 103);
            return;
        }
        for (Integer sessionId : dropped) {
            listener.onSessionException(sessionId);
        }
        listener.onException(600);
    }

    public String getLocalID() {
        return loggedIn ? nodeId : null;
    }

    // Checks here throw; the relay's answer (304, 315, 316) comes through onSessionOpenFailure.
    public void sessionOpen(String targetId, String verifyCode) throws IoCHubException {
        if (!loggedIn) throw new IoCHubException(303);
        if (targetId == null || targetId.length() != 16) throw new IoCHubException(312);
        if (targetId.equals(nodeId)) throw new IoCHubException(310);
        if (verifyCode != null && verifyCode.length() > 8) throw new IoCHubException(314);
        for (Session session : sessions.values()) {
            if (session.nodeId.equals(targetId)) throw new IoCHubException(300);
        }
        if (sessions.size() >= config.getMaxConnSize()) throw new IoCHubException(301);
        sendQueue.add(new Frame(Frame.OPEN, targetId, verifyCode));
    }

    public int sessionRead(int sessionId, byte[] buffer, int length) throws IoCHubException {
        return session(sessionId).read(buffer, length);
    }

    // Accepts what fits in the send buffer, in frames of sendSizePerPackage; 401 when none fits.
    public int sessionWrite(int sessionId, byte[] data) throws IoCHubException {
        int accepted = Math.min(sessionWriteableLen(sessionId), data.length);
        if (accepted == 0 && data.length > 0) throw new IoCHubException(401);
        int packageSize = config.getSendSizePerPackage();
        for (int i = 0; i < accepted; i += packageSize) {
            byte[] part = Arrays.copyOfRange(data, i, Math.min(i + packageSize, accepted));
            queuedBytes.addAndGet(part.length);
            sendQueue.add(new Frame(Frame.DATA, sessionId, part));
        }
        return accepted;
    }

    public int sessionWriteableLen(int sessionId) throws IoCHubException {
        session(sessionId);
        return Math.max(0, config.getSendBufferSize() - queuedBytes.get());
    }

    // The peer is told through the relay; no close event fires here.
    public int sessionClose(int sessionId) {
        if (sessions.remove(sessionId) == null) return 400;
        sendQueue.add(new Frame(Frame.CLOSE, sessionId));
        return 0;
    }

    public int getTransferType(int sessionId) {
        return sessions.containsKey(sessionId) ? TRANSFER_FORWARD : -1;
    }

    public int getNATType() {
        return loggedIn ? natType : -1;
    }

    // After the wait, asks the relay for the other online nodes; an empty list when not logged in.
    public void scanLanNodes(final int waitMillis, final LANScanCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(waitMillis);
                } catch (InterruptedException e) {
                    // scan at once
                }
                if (loggedIn) {
                    scans.add(callback);
                    sendQueue.add(new Frame(Frame.LIST));
                } else {
                    callback.onScanResult(new ArrayList<LANDevice>());
                }
            }
        }, "IoCHubClient-scan").start();
    }

    // Drops the sessions and the connection; the relay then tells the peers.
    public void stop() {
        synchronized (this) {
            running = false;
            loggedIn = false;
            natType = -1;
            sessions.clear();
            sendQueue.clear();
            queuedBytes.set(0);
            if (writer != null) writer.interrupt();
            if (socket != null) closeQuietly(socket);
            writer = null;
            socket = null;
        }
        LANScanCallback callback;
        while ((callback = scans.poll()) != null) {
            callback.onScanResult(new ArrayList<LANDevice>());
        }
    }

    private Session session(int sessionId) throws IoCHubException {
        Session session = sessions.get(sessionId);
        if (session == null) throw new IoCHubException(400);
        return session;
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static class Session {
        private final String nodeId;
        private byte[] buffer = new byte[0];

        Session(String nodeId) {
            this.nodeId = nodeId;
        }

        // Returns the bytes now waiting, or -1 when the data would overflow the receive buffer
        // and was dropped.
        synchronized int append(byte[] data, int limit) {
            if (buffer.length + data.length > limit) return -1;
            byte[] joined = Arrays.copyOf(buffer, buffer.length + data.length);
            System.arraycopy(data, 0, joined, buffer.length, data.length);
            buffer = joined;
            return buffer.length;
        }

        synchronized int read(byte[] into, int length) {
            int count = Math.min(Math.min(length, into.length), buffer.length);
            System.arraycopy(buffer, 0, into, 0, count);
            buffer = Arrays.copyOfRange(buffer, count, buffer.length);
            return count;
        }
    }
}
