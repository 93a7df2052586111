/*
 * Runs UDPClientCommActivity against a real loopback DatagramSocket that plays the remote peer,
 * checking what goes out on the wire and what the screen logs. Before each test, the bean pointing
 * at the peer is put in CurrentOperator, the activity is built and the start menu item is clicked.
 * The test then waits for the start message row, since the channel opens off the main thread.
 * Sends and replies are seen through blocking receives with timeouts, and screen changes through
 * AppTestUtil.waitFor polling. One test drives UDPClientChannel directly to count its reader
 * threads.
 */
package cn.zenmerel.networkdebug.UDP.UDPClient;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.zenmerel.networkdebug.AppTestUtil;
import cn.zenmerel.networkdebug.Global.CurrentOperator;
import cn.zenmerel.networkdebug.R;

import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;
import com.leon.lfilepickerlibrary.utils.Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UDPClientCommActivityTest {
    /**
     * Socket on an ephemeral loopback port that receives what the app sends and answers it; its
     * 5-second timeout turns a missing datagram into a failure instead of a hang.
     */
    private DatagramSocket peer;
    private UDPClientBean bean;
    private ActivityController<UDPClientCommActivity> controller;
    private UDPClientCommActivity activity;
    private TextView send;
    private RecyclerView log;

    @Before
    public void startTheChannel() throws Exception {
        AppTestUtil.clearCurrentOperator();
        peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        peer.setSoTimeout(5000);
        // The client targets the peer's port and sends from a free local port taken from
        // AppTestUtil, so the peer can check the source port of each datagram.
        bean = new UDPClientBean("client", "127.0.0.1", peer.getLocalPort(), AppTestUtil.freePort(), "127.0.0.1", 0);
        CurrentOperator.setUdpClientBean(bean);
        controller = Robolectric.buildActivity(UDPClientCommActivity.class).setup();
        activity = controller.get();
        send = activity.findViewById(R.id.send);
        log = activity.findViewById(R.id.dataRecyclerView);
        // Waiting for exactly one start message row ensures the channel is open before any test
        // sends.
        shadowOf(activity).clickMenuItem(R.id.start);
        waitForRows(activity.getString(R.string.channel_start_success), 1);
    }

    @After
    public void close() {
        controller.destroy();
        peer.close();
    }

    /** Waits until count rows of the list show text. */
    private void waitForRows(final String text, final int count) throws Exception {
        // Polls for up to 10 seconds; the count must match exactly, so a restart's second start
        // message is told apart from the first.
        AppTestUtil.waitFor(count + " rows " + text, 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Collections.frequency(AppTestUtil.rowTexts(log, R.id.data), text) == count;
            }
        });
    }

    private void send(String text) {
        ((EditText) activity.findViewById(R.id.sendData)).setText(text);
        send.performClick();
    }

    private DatagramPacket receive() throws Exception {
        // A 65536-byte buffer is large enough for any UDP payload, so no datagram is cut short.
        DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
        peer.receive(packet);
        return packet;
    }

    private static byte[] bytes(DatagramPacket packet) {
        // The packet keeps the whole buffer; only its first getLength() bytes are the payload.
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    /**
     * Opens the send configuration dialog and selects the given mode radio, leaving the caller to
     * fill its fields and confirm.
     */
    private Dialog openSendConfig(int radioId) {
        activity.findViewById(R.id.sendConfig).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(radioId).performClick();
        return dialog;
    }

    @Test
    public void sendsHexAndUtf8FromTheLocalPortAndShowsTheAnswer() throws Exception {
        send("01A2ff");
        DatagramPacket packet = receive();
        // The default send format is hex and accepts mixed case: 01A2ff becomes the three bytes
        // 0x01, 0xA2, 0xFF.
        assertArrayEquals(new byte[]{1, (byte) 0xA2, (byte) 0xFF}, bytes(packet));
        // The datagram must leave from the bean's local port, not an ephemeral one.
        assertEquals(bean.getLocalPort(), packet.getPort());

        activity.findViewById(R.id.sendShowFormat).performClick();
        Dialog format = ShadowDialog.getLatestDialog();
        // After UTF-8 is chosen and confirmed, the button label reads UTF-8, text is sent as its
        // UTF-8 bytes and the sent text is logged once as typed.
        format.findViewById(R.id.utfRadioBtn).performClick();
        format.findViewById(R.id.confirmBtn).performClick();
        assertEquals("UTF-8", ((TextView) activity.findViewById(R.id.sendShowFormat)).getText().toString());
        send("你好 UDP");
        assertArrayEquals("你好 UDP".getBytes("UTF-8"), bytes(receive()));
        waitForRows("你好 UDP", 1);

        // Replying to the packet's source address reaches the client, and the received bytes O and
        // K are logged in hex as 4F 4B.
        peer.send(new DatagramPacket(new byte[]{'O', 'K'}, 2, packet.getSocketAddress()));
        waitForRows("4F 4B", 1);
    }

    @Test
    public void intervalSendingRepeatsUntilTheChannelStops() throws Exception {
        // A 50 ms interval makes one send click repeat until the channel stops.
        Dialog config = openSendConfig(R.id.sendIntervalRadioBtn);
        ((EditText) config.findViewById(R.id.sendIntervalEditText)).setText("50");
        config.findViewById(R.id.confirmBtn).performClick();
        send("5A");
        // Three equal datagrams show the send repeats, and meanwhile the send button reads as a
        // stop button.
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(new byte[]{0x5A}, bytes(receive()));
        }
        assertEquals(activity.getString(R.string.stop_send_data), send.getText().toString());

        shadowOf(activity).clickMenuItem(R.id.stop);
        // Datagrams already on their way may still come; then the line goes quiet.
        peer.setSoTimeout(500);
        // Datagrams still arriving after stop are counted, and a fifth fails the test; the 500 ms
        // read timeout, ten intervals long, ends the loop once the channel is silent.
        int late = 0;
        try {
            while (true) {
                receive();
                assertTrue("still sending after stop", ++late < 5);
            }
        } catch (SocketTimeoutException quiet) {
            // no datagram for ten intervals
        }
        // Stopping logs the stop message and puts the send button label back.
        waitForRows(activity.getString(R.string.channel_stop), 1);
        assertEquals(activity.getString(R.string.send_data), send.getText().toString());

        // Started again, the channel stays quiet until the user sends.
        shadowOf(activity).clickMenuItem(R.id.start);
        // The log keeps the earlier start message, so the restart is detected by a second one; the
        // 500 ms timeout must then expire with nothing received.
        waitForRows(activity.getString(R.string.channel_start_success), 2);
        try {
            receive();
            fail("interval sending resumed after a restart");
        } catch (SocketTimeoutException quiet) {
            // nothing sent
        }
    }

    /** The live reader threads of UDP client channels. */
    private static int readers() {
        // Reader threads are recognised by the class name UDPClientChannel$SelectorThread among
        // all live threads of the JVM, not only those of this test.
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getClass().getName().equals(UDPClientChannel.class.getName() + "$SelectorThread")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void aSecondStartLeavesOneReader() throws Exception {
        // A channel from an ephemeral local port to the peer, with a null last argument, driven
        // without any activity.
        UDPClientChannel channel = new UDPClientChannel("127.0.0.1", 0, "127.0.0.1", peer.getLocalPort(), null);
        channel.init();
        // Counted after init, so only threads started by start() make the difference.
        int before = readers();
        channel.start();
        // The second start must not add another reader, and close must end the one that runs.
        channel.start();
        assertEquals(before + 1, readers());
        channel.close();
        assertEquals(before, readers());
    }

    @Test
    public void sendsTheChosenFileWhole() throws Exception {
        // The fixed seed makes the 25000 bytes the same on every run, so a failure can be
        // repeated.
        final byte[] content = new byte[25000];
        new Random(1).nextBytes(content);
        // A shared storage volume holding the file, with all-files access granted.
        File file = new File(ShadowEnvironment.addExternalDir("emulated"), "send.bin");
        Files.write(file.toPath(), content);
        // Grants MANAGE_EXTERNAL_STORAGE for this app's uid and package through the shadowed
        // AppOpsManager, so the activity may read the file on the added external dir.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, activity.getApplicationInfo().uid,
                activity.getPackageName(), AppOpsManager.MODE_ALLOWED);

        Dialog config = openSendConfig(R.id.sendFileRadioBtn);
        config.findViewById(R.id.chooseFileText).performClick();
        // Choosing a file starts LFilePickerActivity for result with request code 10; the test
        // answers it itself with an OK result whose RESULT_INFO list holds the file path.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LFilePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(10, picker.requestCode);
        Intent chosen = new Intent();
        ArrayList<String> paths = new ArrayList<>();
        paths.add(file.getPath());
        chosen.putStringArrayListExtra(Constant.RESULT_INFO, paths);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, chosen);
        config.findViewById(R.id.confirmBtn).performClick();
        send.performClick();

        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // The file may arrive over several datagrams, so they are appended until as many bytes as
        // the file holds have come in, then compared whole, which checks order and completeness.
        while (received.size() < content.length) {
            received.write(bytes(receive()));
        }
        assertArrayEquals(content, received.toByteArray());
        // The send button label returns to the send text once the transfer ends.
        AppTestUtil.waitFor("the send label back", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return send.getText().toString().equals(activity.getString(R.string.send_data));
            }
        });
    }
}
