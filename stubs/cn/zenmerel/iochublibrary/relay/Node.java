// Part of the IoCHub stand-in: a second node to talk to, run from the command line.
package cn.zenmerel.iochublibrary.relay;

import cn.zenmerel.iochublibrary.WCHIoCHubManager;
import cn.zenmerel.iochublibrary.callback.EventListener;
import cn.zenmerel.iochublibrary.config.AccessMode;
import cn.zenmerel.iochublibrary.error.IoCHubException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for a second IoCHub device: joins the stand-in relay through WCHIoCHubManager under
 * the given node ID, accepts sessions (access mode 1 with the verify code, or 0 for "-"), prints
 * what it receives and sends each line of standard input to its open sessions.
 * Args: nodeId verifyCode [relay host:port]; without the relay, iochub.relay, IOCHUB_RELAY or
 * 127.0.0.1:38089.
 */
public class Node {
    private static final Set<Integer> sessions = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: Node nodeId verifyCode|- [relay host:port]");
            System.exit(2);
        }
        System.setProperty("iochub.node.id", args[0]);
        if (args.length > 2) {
            System.setProperty("iochub.relay", args[2]);
        }
        final WCHIoCHubManager manager = WCHIoCHubManager.getInstance();
        manager.init(null);
        manager.setAccessMode("-".equals(args[1]) ? new AccessMode(0, null) : new AccessMode(1, args[1]));
        manager.registerEventListener(new EventListener() {
            @Override
            public void onStartResult(boolean result, int errorCode) {
                System.out.println(result ? "online as " + manager.getLocalID() + ", NAT type " + manager.getNATType()
                        : "start failed: " + errorCode);
                if (!result) System.exit(1);
            }

            @Override
            public void onSessionOpenSuccess(int sessionId, String nodeId) {
                sessions.add(sessionId);
                System.out.println("session " + sessionId + " opened with " + nodeId);
            }

            @Override
            public void onSessionOpenFailure(String nodeId, int errorCode) {
                System.out.println("session with " + nodeId + " failed: " + errorCode);
            }

            @Override
            public void onSessionRead(int sessionId, int dataLen) {
                byte[] data = new byte[dataLen];
                try {
                    int length = manager.sessionRead(sessionId, data, dataLen);
                    StringBuilder hex = new StringBuilder();
                    for (int i = 0; i < length; i++) {
                        hex.append(String.format("%02X ", data[i]));
                    }
                    System.out.println("session " + sessionId + " received " + length + " bytes: "
                            + new String(data, 0, length, StandardCharsets.UTF_8) + " | " + hex.toString().trim());
                } catch (IoCHubException e) {
                    System.out.println("read failed: " + e.getErrorCode());
                }
            }

            @Override
            public void onSessionTransferType(int sessionId, int transferType) {
                System.out.println("session " + sessionId + " transfer type " + transferType);
            }

            @Override
            public void onSessionException(int sessionId) {
                sessions.remove(sessionId);
                System.out.println("session " + sessionId + " broken");
            }

            @Override
            public void onSessionClose(int sessionId, String nodeId) {
                sessions.remove(sessionId);
                System.out.println("session " + sessionId + " closed by " + nodeId);
            }

            @Override
            public void onException(int errorCode) {
                System.out.println("exception: " + errorCode);
            }
        });
        try {
            manager.start("127.0.0.1:" + RelayServer.DEFAULT_PORT);
        } catch (IoCHubException e) {
            System.out.println("start failed: " + e.getErrorCode() + " " + e.getErrorMessage());
            System.exit(1);
        }
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null) {
            byte[] data = line.getBytes(StandardCharsets.UTF_8);
            for (Integer sessionId : sessions) {
                try {
                    System.out.println("session " + sessionId + " sent " + manager.sessionWrite(sessionId, data) + " bytes");
                } catch (IoCHubException e) {
                    System.out.println("session " + sessionId + " send failed: " + e.getErrorCode());
                }
            }
        }
        manager.stop();
        manager.deInit();
        System.exit(0);
    }
}
