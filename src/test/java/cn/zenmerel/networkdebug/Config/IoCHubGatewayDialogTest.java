/*
 * Tests the IoCHub gateway panel of the UDP client screen against a relay server run on loopback,
 * with an IoCHubPeer acting as the remote node. setUp starts the relay, names it in the
 * "iochub.relay" property, makes the peer and a loopback UDP socket, and stores a UDPClientBean in
 * CurrentOperator before the activity is built. Each test opens the panel, starts the gateway and
 * opens a session to the peer. It then checks that datagrams cross between the UDP channel and the
 * session, and that closing or stopping tells the peer and clears the session. tearDown undoes the
 * setup in reverse so static library state does not reach the next test.
 */
package cn.zenmerel.networkdebug.Config;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import cn.zenmerel.iochublibrary.relay.RelayServer;
import cn.zenmerel.networkdebug.AppTestUtil;
import cn.zenmerel.networkdebug.AppTestUtil.IoCHubPeer;
import cn.zenmerel.networkdebug.Global.CurrentOperator;
import cn.zenmerel.networkdebug.IoCHub.IoCHubManager;
import cn.zenmerel.networkdebug.R;
import cn.zenmerel.networkdebug.UDP.UDPClient.UDPClientBean;
import cn.zenmerel.networkdebug.UDP.UDPClient.UDPClientCommActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import static cn.zenmerel.networkdebug.AppTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IoCHubGatewayDialogTest {
    /**
     * Node ID the peer registers under; openSession types it into the panel with the code "5678"
     * the peer was created with.
     */
    private static final String PEER_ID = "PEER000000000003";
    private RelayServer relay;
    private IoCHubPeer peer;
    private DatagramSocket udpPeer;
    /**
     * A loopback port that was free when probed in setUp; udpPeer sends its datagrams to this
     * port.
     */
    private int localPort;
    private ActivityController<UDPClientCommActivity> controller;
    private UDPClientCommActivity activity;

    @Before
    public void setUp() throws Exception {
        // Shared static operator state is cleared first so getSessionBean starts out null in every
        // test.
        AppTestUtil.clearCurrentOperator();
        // Port 0 lets the system choose a free port, which getPort then reports to the property
        // and the peer.
        relay = new RelayServer(0);
        relay.start();
        System.setProperty("iochub.relay", "127.0.0.1:" + relay.getPort());
        peer = new IoCHubPeer(PEER_ID, "5678", relay.getPort());
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        udpPeer = new DatagramSocket(0, loopback);
        // Bounds the blocking receive in the first test to 5 s, so a lost datagram fails the test
        // instead of hanging it.
        udpPeer.setSoTimeout(5000);
        // The probe socket is closed at the end of the try block, so only the port number is kept
        // and the port is left unbound.
        try (DatagramSocket probe = new DatagramSocket(0, loopback)) {
            localPort = probe.getLocalPort();
        }
        // The bean holds udpPeer's port and the probed localPort on loopback; it is stored before
        // buildActivity because setup() runs the activity's creation at once.
        CurrentOperator.setUdpClientBean(new UDPClientBean("gateway", "127.0.0.1", udpPeer.getLocalPort(),
                localPort, "127.0.0.1", 0));
        controller = Robolectric.buildActivity(UDPClientCommActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // The activity goes first, then the library and its callback, so no library thread is left
        // writing to a destroyed screen or to the next test's callback.
        controller.destroy();
        IoCHubManager.deInitIoCHub();
        IoCHubManager.setIoCHubAllCallback(null);
        udpPeer.close();
        peer.client.stop();
        relay.close();
        System.clearProperty("iochub.relay");
    }

    @Test
    public void theGatewayRelaysTheUdpChannelThroughASession() throws Exception {
        Dialog panel = openPanelAndStart();
        openSession(panel);
        panel.findViewById(R.id.closeBtn).performClick();

        // The setIocHub button turns disabled while the channel runs, and that is the signal the
        // wait below polls for.
        shadowOf(activity).clickMenuItem(R.id.start);
        waitFor("the channel to start", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !activity.findViewById(R.id.setIocHub).isEnabled();
            }
        });
        byte[] toNode = "to node".getBytes(StandardCharsets.UTF_8);
        // A datagram sent to the channel's local port must reach the peer through the session,
        // which shows the channel-to-node direction.
        udpPeer.send(new DatagramPacket(toNode, toNode.length, InetAddress.getByName("127.0.0.1"), localPort));
        waitFor("the datagram at the node", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return peer.received.toString().equals("to node");
            }
        });
        // The reverse direction: the peer writes on its session and udpPeer must receive the
        // bytes, blocking for up to the 5 s timeout.
        peer.client.sessionWrite(peer.sessionId, "to channel".getBytes(StandardCharsets.UTF_8));
        DatagramPacket packet = new DatagramPacket(new byte[64], 64);
        udpPeer.receive(packet);
        // Only getLength bytes are decoded, because the 64-byte buffer is larger than the 10-byte
        // message.
        assertEquals("to channel", new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));

        // Stopping the channel turns setIocHub enabled again, so the panel can be reopened below.
        shadowOf(activity).clickMenuItem(R.id.stop);
        waitFor("the channel to stop", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.setIocHub).isEnabled();
            }
        });
        activity.findViewById(R.id.setIocHub).performClick();
        // Clicking setIocHub shows a new panel dialog, and getLatestDialog returns that one rather
        // than the panel closed earlier.
        panel = ShadowDialog.getLatestDialog();
        panel.findViewById(R.id.closeSessionBtn).performClick();
        waitFor("the node to be told", 10000, closedAtPeer());
        // Closing the session from the panel clears the stored session bean, and the state text
        // falls back to the started-gateway string.
        assertNull(CurrentOperator.getSessionBean());
        assertEquals(activity.getString(R.string.iochub_gateway_start), text(panel, R.id.iocHubStateText));
    }

    @Test
    public void stoppingClosesTheSessionAndTheGatewayStartsAgain() throws Exception {
        Dialog panel = openPanelAndStart();
        openSession(panel);
        // The condition is built before the stop because it reads getLocalID when created, so it
        // compares against the ID the session was opened under.
        Callable<Boolean> closed = closedAtPeer();
        panel.findViewById(R.id.stopIoCHubBtn).performClick();
        waitFor("the node to be told", 10000, closed);
        assertNull(CurrentOperator.getSessionBean());
        // After a stop, the state text shows the stopped-gateway string, and the session is gone
        // as well as the gateway.
        assertEquals(activity.getString(R.string.iochub_gateway_stop), text(panel, R.id.iocHubStateText));

        // Starting again from the same panel must enable openSessionBtn again, which shows the
        // gateway can restart after a stop.
        panel.findViewById(R.id.startIoCHubBtn).performClick();
        waitForStart(panel);
    }

    /**
     * Opens the panel, starts the gateway and checks that the panel shows the library's local node
     * ID; the other helpers rely on the panel it returns.
     */
    private Dialog openPanelAndStart() throws Exception {
        activity.findViewById(R.id.setIocHub).performClick();
        Dialog panel = ShadowDialog.getLatestDialog();
        panel.findViewById(R.id.startIoCHubBtn).performClick();
        waitForStart(panel);
        assertEquals(IoCHubManager.getLocalID(), text(panel, R.id.localNodeIDText));
        return panel;
    }

    private void waitForStart(final Dialog panel) throws Exception {
        waitFor("the gateway to start", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // openSessionBtn is enabled only once the gateway has started, so its state serves
                // as the readiness signal.
                return panel.findViewById(R.id.openSessionBtn).isEnabled();
            }
        });
    }

    private void openSession(final Dialog panel) throws Exception {
        ((EditText) panel.findViewById(R.id.targetNodeIDEdit)).setText(PEER_ID);
        ((EditText) panel.findViewById(R.id.verifyCodeEdit)).setText("5678");
        panel.findViewById(R.id.openSessionBtn).performClick();
        waitFor("the session", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both ends must see the session: the panel enables closeSessionBtn, and the peer
                // has recorded a positive session ID.
                return panel.findViewById(R.id.closeSessionBtn).isEnabled() && peer.sessionId > 0;
            }
        });
        assertEquals(activity.getString(R.string.iochub_gateway_session_open), text(panel, R.id.iocHubStateText));
    }

    /**
     * Polls until the peer reports that the session was closed by this gateway's node ID.
     */
    private Callable<Boolean> closedAtPeer() {
        final String localId = IoCHubManager.getLocalID();
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return localId.equals(peer.closedBy);
            }
        };
    }

    private static String text(Dialog dialog, int id) {
        // Idles the main looper first, so UI updates posted from library threads are applied
        // before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
