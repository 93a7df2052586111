// Part of the IoCHub stand-in: a relay on this machine in place of the IoCHub cloud server.
package cn.zenmerel.iochublibrary.relay;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the IoCHub cloud server: nodes log in under their node ID with their access mode,
 * and the relay opens sessions between them, forwards session data both ways and tells a peer
 * when a session closes or its node goes offline. Bound on 127.0.0.1; one thread per connection.
 * Both ends of a session use the same session ID.
 */
public class RelayServer {
    public static final int DEFAULT_PORT = 38089;

    private final ServerSocket serverSocket;
    private final Set<Connection> connections = new HashSet<>();
    private final Map<String, Connection> nodes = new HashMap<>();
    private final Map<Integer, Connection[]> sessions = new HashMap<>();
    private int lastSessionId = 0;

    // Port 0 takes a free port; see getPort.
    public RelayServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Connection connection = new Connection(serverSocket.accept());
                        synchronized (RelayServer.this) {
                            connections.add(connection);
                        }
                        connection.start();
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        }, "relay-accept").start();
    }

    public void close() {
        closeQuietly(serverSocket);
        synchronized (this) {
            for (Connection connection : connections) {
                closeQuietly(connection.socket);
            }
        }
    }

    private void handle(Connection from, Frame frame) {
        if (from.nodeId == null && frame.getType() != Frame.LOGIN) {
            return;
        }
        switch (frame.getType()) {
            case Frame.LOGIN:
                login(from, frame.getString(0), frame.getInt(1), frame.getString(2));
                break;
            case Frame.MODE:
                synchronized (this) {
                    from.mode = frame.getInt(0);
                    from.secret = frame.getString(1);
                }
                break;
            case Frame.OPEN:
                open(from, frame.getString(0), frame.getString(1));
                break;
            case Frame.DATA:
                Connection peer = peer(from, frame.getInt(0));
                if (peer != null) {
                    peer.send(frame);
                }
                break;
            case Frame.CLOSE:
                Connection other = peer(from, frame.getInt(0));
                if (other != null) {
                    synchronized (this) {
                        sessions.remove(frame.getInt(0));
                    }
                    other.send(new Frame(Frame.CLOSED, frame.getInt(0), from.nodeId));
                    System.out.println("session " + frame.getInt(0) + " closed by " + from.nodeId);
                }
                break;
            case Frame.LIST:
                List<String> others = new ArrayList<>();
                synchronized (this) {
                    for (String nodeId : nodes.keySet()) {
                        if (!nodeId.equals(from.nodeId)) others.add(nodeId);
                    }
                }
                from.send(new Frame(Frame.NODES, others.toArray()));
                break;
        }
    }

    // 312 for an ID that is not 16 characters, 101 for an ID already online.
    private void login(Connection from, String nodeId, int mode, String secret) {
        int code = 0;
        synchronized (this) {
            if (nodeId.length() != 16) {
                code = 312;
            } else if (from.nodeId != null || nodes.containsKey(nodeId)) {
                code = 101;
            } else {
                from.nodeId = nodeId;
                from.mode = mode;
                from.secret = secret;
                nodes.put(nodeId, from);
            }
        }
        from.send(new Frame(Frame.LOGIN_RESULT, code,
                from.socket.getInetAddress().getHostAddress(), from.socket.getPort()));
        System.out.println("login " + nodeId + (code == 0 ? " online, mode " + mode : " refused " + code));
    }

    // 304 target offline, 316 target private, 315 verify code mismatch.
    private void open(Connection from, String targetId, String verifyCode) {
        Connection target;
        int code = 0;
        int sessionId = 0;
        synchronized (this) {
            target = nodes.get(targetId);
            if (target == null) {
                code = 304;
            } else if (target.mode == 2) {
                code = 316;
            } else if (target.mode == 1 && !target.secret.equals(verifyCode)) {
                code = 315;
            } else {
                sessionId = ++lastSessionId;
                sessions.put(sessionId, new Connection[]{from, target});
            }
        }
        if (code != 0) {
            from.send(new Frame(Frame.OPEN_FAILED, targetId, code));
            System.out.println("open " + from.nodeId + " -> " + targetId + " failed " + code);
            return;
        }
        from.send(new Frame(Frame.OPENED, sessionId, targetId));
        target.send(new Frame(Frame.OPENED, sessionId, from.nodeId));
        System.out.println("session " + sessionId + " opened " + from.nodeId + " -> " + targetId);
    }

    // The other end of a session the connection is part of, or null.
    private synchronized Connection peer(Connection from, int sessionId) {
        Connection[] ends = sessions.get(sessionId);
        if (ends == null || (ends[0] != from && ends[1] != from)) return null;
        return ends[0] == from ? ends[1] : ends[0];
    }

    // A node's connection ended: it goes offline and the peers of its sessions are told.
    private void dropped(Connection connection) {
        Map<Integer, Connection> peers = new HashMap<>();
        synchronized (this) {
            connections.remove(connection);
            if (connection.nodeId == null) return;
            nodes.remove(connection.nodeId);
            for (Integer sessionId : new ArrayList<>(sessions.keySet())) {
                Connection peer = peer(connection, sessionId);
                if (peer != null) {
                    sessions.remove(sessionId);
                    peers.put(sessionId, peer);
                }
            }
        }
        for (Map.Entry<Integer, Connection> entry : peers.entrySet()) {
            entry.getValue().send(new Frame(Frame.CLOSED, entry.getKey(), connection.nodeId));
        }
        System.out.println("logout " + connection.nodeId);
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private class Connection extends Thread {
        private final Socket socket;
        private final DataOutputStream out;
        private String nodeId;
        private int mode;
        private String secret;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            setDaemon(true);
        }

        void send(Frame frame) {
            synchronized (out) {
                try {
                    frame.write(out);
                    out.flush();
                } catch (IOException e) {
                    closeQuietly(socket);
                }
            }
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                while (true) {
                    handle(this, Frame.read(in));
                }
            } catch (IOException e) {
                closeQuietly(socket);
            } finally {
                dropped(this);
            }
        }
    }

    // Args: [port], default 38089.
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        RelayServer relay = new RelayServer(port);
        relay.start();
        System.out.println("IoCHub stand-in relay listening on 127.0.0.1:" + relay.getPort());
    }
}
