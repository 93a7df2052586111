// Stand-in for the IoCHub SDK's WCHIoCHubManager (the SDK can't be had), written for this project.
package cn.zenmerel.iochublibrary;

import android.content.Context;

import cn.zenmerel.iochublibrary.callback.EventListener;
import cn.zenmerel.iochublibrary.callback.LANScanCallback;
import cn.zenmerel.iochublibrary.config.AccessMode;
import cn.zenmerel.iochublibrary.config.InitConfig;
import cn.zenmerel.iochublibrary.error.IoCHubException;

import java.net.InetSocketAddress;
import java.security.SecureRandom;

/**
 * Stands in for the IoCHub SDK's entry point (the SDK and its cloud server can't be had): one per
 * process, wrapping an IoCHubClient that logs in to the stand-in relay (relay.RelayServer). The
 * node ID is the system property iochub.node.id, else a random 16-character hex ID.
 */
public class WCHIoCHubManager {
    private static WCHIoCHubManager instance;
    private final IoCHubClient client;
    private volatile boolean initialised;

    private WCHIoCHubManager() {
        String nodeId = System.getProperty("iochub.node.id");
        if (nodeId == null) {
            nodeId = String.format("%016X", new SecureRandom().nextLong());
        }
        client = new IoCHubClient(nodeId);
    }

    public static synchronized WCHIoCHubManager getInstance() {
        if (instance == null) {
            instance = new WCHIoCHubManager();
        }
        return instance;
    }

    // The context is not used, so it may be null outside Android.
    public int init(Context context) {
        initialised = true;
        return 0;
    }

    public int setConfig(InitConfig config) {
        return initialised ? client.setConfig(config) : 203;
    }

    public InitConfig getConfig() throws IoCHubException {
        check();
        return client.getConfig();
    }

    public void registerEventListener(EventListener listener) {
        client.setListener(listener);
    }

    public int setAccessMode(AccessMode accessMode) {
        return initialised ? client.setAccessMode(accessMode) : 203;
    }

    public AccessMode getAccessMode() throws IoCHubException {
        check();
        return client.getAccessMode();
    }

    /**
     * Connects to the relay named by the system property iochub.relay, else the environment
     * variable IOCHUB_RELAY (host:port); with neither, to 127.0.0.1 at the port of the given
     * address, which itself is never dialled.
     */
    public void start(String address) throws IoCHubException {
        check();
        InetSocketAddress given = parse(address);
        String relay = System.getProperty("iochub.relay");
        if (relay == null) {
            relay = System.getenv("IOCHUB_RELAY");
        }
        client.start(relay != null ? parse(relay) : InetSocketAddress.createUnresolved("127.0.0.1", given.getPort()));
    }

    public String getLocalID() {
        return client.getLocalID();
    }

    public void sessionOpen(String nodeId, String verifyCode) throws IoCHubException {
        check();
        client.sessionOpen(nodeId, verifyCode);
    }

    public int sessionRead(int sessionId, byte[] buffer, int length) throws IoCHubException {
        check();
        return client.sessionRead(sessionId, buffer, length);
    }

    public int sessionWrite(int sessionId, byte[] data) throws IoCHubException {
        check();
        return client.sessionWrite(sessionId, data);
    }

    public int sessionWriteableLen(int sessionId) throws IoCHubException {
        check();
        return client.sessionWriteableLen(sessionId);
    }

    public int sessionClose(int sessionId) {
        return initialised ? client.sessionClose(sessionId) : 203;
    }

    public int getTransferType(int sessionId) {
        return client.getTransferType(sessionId);
    }

    public int getNATType() {
        return client.getNATType();
    }

    public String getSDKVersion() {
        return "1.0 stand-in (local relay, not the real IoCHub SDK)";
    }

    public void scanLanNodes(int waitMillis, LANScanCallback callback) {
        client.scanLanNodes(waitMillis, callback);
    }

    public void stop() {
        client.stop();
    }

    public void deInit() {
        client.stop();
        initialised = false;
    }

    private void check() throws IoCHubException {
        if (!initialised) throw new IoCHubException(203);
    }

    // host:port, else 109.
    private static InetSocketAddress parse(String address) throws IoCHubException {
        try {
            int colon = address.lastIndexOf(':');
            return InetSocketAddress.createUnresolved(address.substring(0, colon),
                    Integer.parseInt(address.substring(colon + 1)));
        } catch (RuntimeException e) {
            throw new IoCHubException(109);
        }
    }
}
