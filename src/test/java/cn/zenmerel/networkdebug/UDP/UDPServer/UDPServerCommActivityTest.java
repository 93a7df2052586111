/*
 * Drives the UDP server screen under Robolectric, with two real loopback UDP sockets acting as
 * clients. Setup starts the server through the start menu item on a free port and waits for its
 * status row. Each test then sends datagrams, waits for the matching rows in the log list, and
 * checks which client the screen has chosen as its send target. Waiting re-checks a condition on
 * the list's rows through AppTestUtil.waitFor. Counts are cumulative because every start or stop
 * adds another status row to the same list.
 */
package cn.zenmerel.networkdebug.UDP.UDPServer;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.zenmerel.networkdebug.AppTestUtil;
import cn.zenmerel.networkdebug.Global.CurrentOperator;
import cn.zenmerel.networkdebug.Global.Global;
import cn.zenmerel.networkdebug.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UDPServerCommActivityTest {
    private DatagramSocket first;
    private DatagramSocket second;
    /**
     * The address the activity listens on, built from AppTestUtil.freePort(); every client
     * datagram is sent here.
     */
    private InetSocketAddress server;
    private ActivityController<UDPServerCommActivity> controller;
    private UDPServerCommActivity activity;
    private TextView target;
    private RecyclerView log;

    @Before
    public void startTheServer() throws Exception {
        // Clears the shared CurrentOperator state first, so the activity is configured by the bean
        // set below and not by one left over from another test.
        AppTestUtil.clearCurrentOperator();
        first = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        second = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        server = new InetSocketAddress("127.0.0.1", AppTestUtil.freePort());
        // The activity reads its server settings from CurrentOperator, so this bean must be set
        // before the activity is built.
        CurrentOperator.setUdpServerBean(new UDPServerBean("server", "127.0.0.1", server.getPort(), 0));
        controller = Robolectric.buildActivity(UDPServerCommActivity.class).setup();
        activity = controller.get();
        target = activity.findViewById(R.id.chooseConnect);
        log = activity.findViewById(R.id.dataRecyclerView);
        shadowOf(activity).clickMenuItem(R.id.start);
        // Tests send only after the start-success row appears, so the first datagram does not
        // arrive before the channel is up.
        waitForText(R.id.data, activity.getString(R.string.channel_start_success), 1);
    }

    @After
    public void close() {
        // The activity is destroyed before the client sockets are closed. Closing the first socket
        // also ends any writer thread still looping on it, through the IOException its send then
        // throws.
        controller.destroy();
        first.close();
        second.close();
    }

    /** Waits until count rows of the list show text in view viewId. */
    private void waitForText(final int viewId, final String text, final int count) throws Exception {
        AppTestUtil.waitFor(text, 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Collections.frequency counts every matching row, earlier ones included, so count
                // is a running total: after one stop and a restart, the start text must appear
                // twice.
                return Collections.frequency(AppTestUtil.rowTexts(log, viewId), text) >= count;
            }
        });
    }

    private static String host(DatagramSocket socket) {
        return "127.0.0.1:" + socket.getLocalPort();
    }

    private void sendFrom(DatagramSocket client, int data) throws Exception {
        // A one-byte datagram; the int is cast to byte, so only its low 8 bits are sent.
        client.send(new DatagramPacket(new byte[]{(byte) data}, 1, server));
        // Waiting for the sender's row means the server has received the datagram before the test
        // goes on.
        waitForText(R.id.host, host(client), 1);
    }

    private void sendHex(String text) {
        ((EditText) activity.findViewById(R.id.sendData)).setText(text);
        // In the first test "0C" reaches the client as the single byte 0x0C, so the send box is
        // read as hex digits.
        activity.findViewById(R.id.send).performClick();
    }

    @Test
    public void showsEachSenderAndSendsOnlyToTheChosenOne() throws Exception {
        sendFrom(first, 0x11);
        sendFrom(second, 0x22);
        // The second payload 0x22 is shown as "22", so data rows are in hex; waiting for it also
        // makes sure both datagrams are in before the checks.
        waitForText(R.id.data, "22", 1);
        // The first sender becomes the target on its own; a later sender is listed but does not
        // replace it.
        assertEquals(host(first), target.getText().toString());

        target.performClick();
        Dialog choose = ShadowDialog.getLatestDialog();
        RadioGroup clients = choose.findViewById(R.id.radioGroup);
        // One radio item per known client, in arrival order, so index 1 is the second sender.
        assertEquals(2, clients.getChildCount());
        TextView secondItem = (TextView) clients.getChildAt(1);
        assertEquals(host(second), secondItem.getText().toString());
        secondItem.performClick();
        // The choice takes effect on confirm, after which the target view shows the second client.
        choose.findViewById(R.id.confirmBtn).performClick();
        assertEquals(host(second), target.getText().toString());

        sendHex("0C");
        // A 16-byte buffer lets a longer datagram show up as a wrong length instead of being cut
        // to 1.
        DatagramPacket packet = new DatagramPacket(new byte[16], 16);
        // The timeout makes a missing datagram fail with SocketTimeoutException instead of hanging
        // the test.
        second.setSoTimeout(5000);
        second.receive(packet);
        assertEquals(1, packet.getLength());
        assertEquals(0x0C, packet.getData()[0]);
        // A short wait on the unchosen client; anything arriving within 300 ms means the server
        // sent to it.
        first.setSoTimeout(300);
        try {
            first.receive(packet);
            fail("the first client received the datagram");
        } catch (SocketTimeoutException expected) {
            // only the chosen client is sent to
        }
    }

    @Test
    public void stoppingForgetsTheClients() throws Exception {
        sendFrom(first, 0x11);
        assertEquals(host(first), target.getText().toString());
        // Stopping adds a status row and resets the target view to the no-client text.
        shadowOf(activity).clickMenuItem(R.id.stop);
        waitForText(R.id.data, activity.getString(R.string.channel_stop), 1);
        String noClient = activity.getString(R.string.current_not_comm_client);
        assertEquals(noClient, target.getText().toString());

        shadowOf(activity).clickMenuItem(R.id.start);
        // The count is 2 because the start row from setup is still in the list.
        waitForText(R.id.data, activity.getString(R.string.channel_start_success), 2);
        sendHex("0C");
        // The toast is posted to the main looper, so the looper is run before the latest toast is
        // read; sending with no client shows the no-client text.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(noClient, ShadowToast.getTextOfLatestToast());
        sendFrom(second, 0x22);
        // The clients were forgotten on stop, so the second sender becomes the target as the first
        // to arrive after the restart.
        assertEquals(host(second), target.getText().toString());
        // Each row shows its own sender, the status rows none.
        assertEquals(Arrays.asList("", host(first), "", "", host(second)), AppTestUtil.rowTexts(log, R.id.host));

        // Stops while a client keeps sending (counted, not listed) let no exception escape the
        // channel's thread.
        CurrentOperator.getUdpServerBean().getShowConfigBean().setModel(Global.COUNTING_MODE);
        // The default uncaught-exception handler is put back in the finally block, so later tests
        // run with the handler they had.
        Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> escaped = AppTestUtil.recordEscapes();
        try {
            // Ten stop/start cycles. count is the number of stop rows expected after this pass's
            // stop, since one stop already happened above, and count + 1 is the number of start
            // rows after its restart: on the first pass, 2 stops and 3 starts.
            for (int count = 2; count <= 11; count++) {
                // Floods the server with 64-byte datagrams from the first client until
                // interrupted; an IOException from send ends the loop quietly.
                Thread writer = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            while (!Thread.currentThread().isInterrupted()) {
                                first.send(new DatagramPacket(new byte[64], 64, server));
                            }
                        } catch (IOException e) {
                            // The socket is closed after the test.
                        }
                    }
                });
                writer.start();
                // The 20 ms pause lets datagrams arrive, so the stop lands while the channel is
                // busy receiving.
                Thread.sleep(20);
                shadowOf(activity).clickMenuItem(R.id.stop);
                waitForText(R.id.data, activity.getString(R.string.channel_stop), count);
                // Interrupting only sets the flag the loop checks; join waits until the writer has
                // left, so writers from different passes never overlap.
                writer.interrupt();
                writer.join();
                shadowOf(activity).clickMenuItem(R.id.start);
                waitForText(R.id.data, activity.getString(R.string.channel_start_success), count + 1);
            }
            // Anything recorded from any thread during the cycles fails the test here.
            assertEquals(Collections.<Throwable>emptyList(), escaped);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        }
    }
}
