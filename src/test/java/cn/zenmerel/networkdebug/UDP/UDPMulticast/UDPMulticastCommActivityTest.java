/*
 * Runs UDPMulticastCommActivity on a real network interface together with a MulticastSocket member
 * of the same group, checking received data, sending, counting mode and quitting. Before each
 * test, a group address and free port are chosen, the bean is set in CurrentOperator, and the
 * activity is built and joined. Only after the join message is logged does the member join, on the
 * interface SystemUtil reports as active. Screen state is watched by polling, since channel
 * traffic is handled off the main thread.
 */
package cn.zenmerel.networkdebug.UDP.UDPMulticast;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.zenmerel.networkdebug.AppTestUtil;
import cn.zenmerel.networkdebug.Global.CurrentOperator;
import cn.zenmerel.networkdebug.R;
import cn.zenmerel.networkdebug.Utils.SystemUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UDPMulticastCommActivityTest {
    private InetSocketAddress group;
    private MulticastSocket member;
    private ActivityController<UDPMulticastCommActivity> controller;
    private UDPMulticastCommActivity activity;
    private RecyclerView log;

    @Before
    public void joinTheGroup() throws Exception {
        AppTestUtil.clearCurrentOperator();
        Random random = new Random();
        String host = "239.255." + (1 + random.nextInt(254)) + "." + (1 + random.nextInt(254));
        int port = AppTestUtil.freePort();
        group = new InetSocketAddress(InetAddress.getByName(host), port);
        CurrentOperator.setUdpMulticastBean(new UDPMulticastBean("group", port, host, true, 1));
        controller = Robolectric.buildActivity(UDPMulticastCommActivity.class).setup();
        activity = controller.get();
        log = activity.findViewById(R.id.dataRecyclerView);
        shadowOf(activity).clickMenuItem(R.id.join);
        waitFor(R.id.dataRecyclerView, activity.getString(R.string.multicast_join_success));

        // The member binds to the group port on the interface the app reports as active, so both
        // sockets meet on the same interface.
        NetworkInterface networkInterface = SystemUtil.getActiveNetworkInterface(activity);
        member = new MulticastSocket(port);
        member.setNetworkInterface(networkInterface);
        // In MulticastSocket, passing false enables loopback, so the member also receives its own
        // sends; the receive loop below skips those.
        member.setLoopbackMode(false);
        member.joinGroup(group, networkInterface);
    }

    @After
    public void leave() {
        controller.destroy();
        member.close();
    }

    /** Waits for a row of the list showing text, or for the view viewId to show it. */
    private void waitFor(final int viewId, final String text) throws Exception {
        AppTestUtil.waitFor(text, 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // For dataRecyclerView, any row text may match; any other id is read as a TextView
                // whose text must be equal.
                if (viewId == R.id.dataRecyclerView) {
                    return AppTestUtil.rowTexts(log, R.id.data).contains(text);
                }
                return ((TextView) activity.findViewById(viewId)).getText().toString().equals(text);
            }
        });
    }

    /** The member sends the bytes to the group; returns the sender prefix the screen shows. */
    private String memberSends(byte... data) throws Exception {
        member.send(new DatagramPacket(data, data.length, group));
        // The member is bound to the group port, so its datagrams leave from that port; the
        // expected prefix pairs the first IPv4 address of the member's interface with it.
        for (InetAddress source : Collections.list(member.getNetworkInterface().getInetAddresses())) {
            if (source instanceof Inet4Address) {
                return "[" + source.getHostAddress() + ":" + group.getPort() + "] ";
            }
        }
        // Without an IPv4 address on the interface, no expected prefix can be built, so the test
        // fails.
        throw new AssertionError("no IPv4 address to send from");
    }

    private void chooseShowModel(int radioId) {
        activity.findViewById(R.id.receiveConfig).performClick();
        Dialog config = ShadowDialog.getLatestDialog();
        config.findViewById(radioId).performClick();
        config.findViewById(R.id.confirmBtn).performClick();
    }

    @Test
    public void showsTheGroupsDataSendsToItAndQuits() throws Exception {
        String prefix = memberSends((byte) 0x41, (byte) 0x42);
        waitFor(R.id.dataRecyclerView, prefix + "41 42");
        // No peer line on this screen.
        assertEquals(View.GONE, activity.findViewById(R.id.chooseConnect).getVisibility());

        ((EditText) activity.findViewById(R.id.sendData)).setText("0A0B");
        // 0A0B is sent as two hex bytes: the send is logged without a prefix, and the send counter
        // shows 2, the byte count.
        activity.findViewById(R.id.send).performClick();
        waitFor(R.id.dataRecyclerView, "0A 0B");
        waitFor(R.id.sendDataSize, "2");
        // The channel was made with loopback on: a member on this machine gets the send (after its
        // own), and the app lists its own send as received.
        DatagramPacket packet = new DatagramPacket(new byte[16], 16);
        // The member reads until a 2-byte datagram starting with 0x0A arrives, skipping its own
        // looped-back 0x41 0x42; the 10-second timeout turns a lost send into a failure.
        member.setSoTimeout(10000);
        do {
            member.receive(packet);
        } while (packet.getLength() != 2 || packet.getData()[0] != 0x0A);
        // The app's own send, looped back, is listed as received, prefixed with the interface
        // address and group port.
        waitFor(R.id.dataRecyclerView, prefix + "0A 0B");

        // After quit, a send only shows a toast, posted through the main looper, so the looper is
        // idled before the toast is read.
        shadowOf(activity).clickMenuItem(R.id.quit);
        waitFor(R.id.dataRecyclerView, activity.getString(R.string.channel_stop));
        activity.findViewById(R.id.send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.current_not_start_udp_multicast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void countingModeCountsReceivedDataWithoutListingIt() throws Exception {
        // In counting mode, the one-byte datagram raises the receive counter to 1 without being
        // listed.
        chooseShowModel(R.id.countingModeRadioBtn);
        String counted = memberSends((byte) 0x43) + "43";
        waitFor(R.id.receiveDataSize, "1");

        // Datagrams are handled in order: once the next one is listed, the first would have been.
        chooseShowModel(R.id.showEndRadioBtn);
        // 0x44 is listed while the counted 0x43 row is absent.
        waitFor(R.id.dataRecyclerView, memberSends((byte) 0x44) + "44");
        assertFalse(AppTestUtil.rowTexts(log, R.id.data).contains(counted));
    }
}
