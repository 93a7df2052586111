/*
 * Tests the TCP server communication screen against real loopback client sockets. startServer
 * stores a current bean for the port, builds the activity and clicks start right away, so each
 * test begins with a listening server or a failed bind. waitForLog polls the log list, matching
 * data text against the host column, where each client is labelled by address and its own port.
 * The client chooser, the fallback of the send target when it leaves, and the notice shown once
 * none are left are checked through the chooseConnect label. Sockets are gathered for tearDown,
 * and the uncaught exception handler replaced by recordEscapes is restored.
 */
package cn.zenmerel.networkdebug.TCP.TCPServer;

import android.app.Dialog;
import android.os.Looper;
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

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static cn.zenmerel.networkdebug.AppTestUtil.rowTexts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TCPServerCommActivityTest {
    /**
     * Each client and holder socket is added here so tearDown closes it even when an assertion
     * fails first.
     */
    private final List<Closeable> sockets = new ArrayList<>();
    /**
     * Captured at construction, before setUp lets recordEscapes replace the default handler, and
     * restored in tearDown.
     */
    private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    private List<Throwable> escaped;
    private ActivityController<TCPServerCommActivity> controller;
    private TCPServerCommActivity activity;

    @Before
    public void setUp() {
        AppTestUtil.clearCurrentOperator();
        escaped = AppTestUtil.recordEscapes();
    }

    @After
    public void tearDown() throws IOException {
        // Null only when a test fails before startServer builds the activity.
        if (controller != null) {
            controller.destroy();
        }
        for (Closeable socket : sockets) {
            socket.close();
        }
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    private Socket connect(int port) throws IOException {
        Socket socket = new Socket("127.0.0.1", port);
        sockets.add(socket);
        // A 10 second read timeout keeps a read from hanging when the server sends nothing.
        socket.setSoTimeout(10000);
        return socket;
    }

    private void waitForLog(String host, String data) throws Exception {
        waitForLog(host, data, 1);
    }

    /** Waits for count log rows showing host (null: any) and data. */
    private void waitForLog(final String host, final String data, final int count) throws Exception {
        // The label joins host and data only to name the wait; a null host then shows as "null" in
        // it.
        AppTestUtil.waitFor(host + " " + data, 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = activity.findViewById(R.id.dataRecyclerView);
                // hosts and datas are read row by row as parallel lists, so the index matches a
                // data row to its host.
                List<String> hosts = rowTexts(list, R.id.host);
                List<String> datas = rowTexts(list, R.id.data);
                int found = 0;
                for (int row = 0; row < datas.size(); row++) {
                    if (datas.get(row).equals(data) && (host == null || hosts.get(row).equals(host))) {
                        found++;
                    }
                }
                // At least count rows, not exactly, so extra matching rows do not fail the wait.
                return found >= count;
            }
        });
    }

    private void send(String hex) {
        ((TextView) activity.findViewById(R.id.sendData)).setText(hex);
        activity.findViewById(R.id.send).performClick();
    }

    private void startServer(int port) {
        CurrentOperator.setTcpServerBean(new TCPServerBean("server", "127.0.0.1", port, 0));
        controller = Robolectric.buildActivity(TCPServerCommActivity.class).setup();
        activity = controller.get();
        // Start is clicked as soon as the activity is built, before any client connects.
        shadowOf(activity).clickMenuItem(R.id.start);
    }

    @Test
    public void acceptsTwoClientsSendsToTheChosenOneAndShowsWhoSentWhat() throws Exception {
        int port = AppTestUtil.freePort();
        startServer(port);
        // The start log row is not tied to a client, hence the null host.
        waitForLog(null, activity.getString(R.string.channel_start_success));
        TextView target = activity.findViewById(R.id.chooseConnect);

        Socket first = connect(port);
        Socket second = connect(port);
        String firstHost = "127.0.0.1:" + first.getLocalPort();
        String secondHost = "127.0.0.1:" + second.getLocalPort();
        waitForLog(firstHost, "客户端已连接");
        waitForLog(secondHost, "客户端已连接");
        // The first client to connect becomes the send target by default.
        assertEquals(firstHost, target.getText().toString());

        // The dialog labels the clients of one host apart by port; choose the second.
        target.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RadioGroup clients = dialog.findViewById(R.id.radioGroup);
        // One radio child per connected client, in connect order.
        assertEquals(2, clients.getChildCount());
        assertEquals(firstHost, ((TextView) clients.getChildAt(0)).getText().toString());
        assertEquals(secondHost, ((TextView) clients.getChildAt(1)).getText().toString());
        clients.getChildAt(1).performClick();
        dialog.findViewById(R.id.confirmBtn).performClick();
        assertEquals(secondHost, target.getText().toString());

        send("0A1B");
        // The two bytes arrive only at the chosen second client.
        assertEquals(0x0A, second.getInputStream().read());
        assertEquals(0x1B, second.getInputStream().read());

        first.getOutputStream().write(0x11);
        second.getOutputStream().write(0x22);
        // Each client's byte is logged under its own host label, in hex.
        waitForLog(firstHost, "11");
        waitForLog(secondHost, "22");

        // The target leaves: sends fall back to the first, which got nothing before.
        second.close();
        waitForLog(secondHost, "客户端已断开");
        // Once the target leaves, the target falls back to the first client.
        assertEquals(firstHost, target.getText().toString());
        send("0C");
        assertEquals(0x0C, first.getInputStream().read());

        shadowOf(activity).clickMenuItem(R.id.stop);
        waitForLog(null, activity.getString(R.string.channel_stop));
        // Stopping the server closes its remaining client connections, so the first client reads
        // end of stream.
        assertEquals(-1, first.getInputStream().read());
        // With no client left, the label shows the no-client notice.
        assertEquals(activity.getString(R.string.no_client_accept_notice), target.getText().toString());

        // Stops while a client keeps sending (counted, not listed) let no exception escape the
        // channel's thread.
        CurrentOperator.getTcpServerBean().getShowConfigBean().setModel(Global.COUNTING_MODE);
        for (int count = 2; count <= 11; count++) {
            shadowOf(activity).clickMenuItem(R.id.start);
            // count is the running total of start success rows, including the first from the top
            // of the test.
            waitForLog(null, activity.getString(R.string.channel_start_success), count);
            final Socket client = connect(port);
            Thread writer = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            // Writes 64 zero bytes at a time without pause until a write fails.
                            client.getOutputStream().write(new byte[64]);
                        }
                    } catch (IOException e) {
                        // The socket is closed after the stop.
                    }
                }
            });
            writer.start();
            // The short pause lets data flow so stop arrives while the server is still receiving.
            Thread.sleep(20);
            shadowOf(activity).clickMenuItem(R.id.stop);
            waitForLog(null, activity.getString(R.string.channel_stop), count);
            // Closing the client makes the next write fail, ending the writer's loop so join
            // returns.
            client.close();
            writer.join();
        }
        assertEquals(Collections.<Throwable>emptyList(), escaped);
    }

    @Test
    public void aTakenPortAndAClientThatResetsAreLogged() throws Exception {
        // The holder binds a system-chosen loopback port with a backlog of 50, so the server's
        // start fails on that port.
        ServerSocket holder = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        sockets.add(holder);
        int port = holder.getLocalPort();
        startServer(port);
        waitForLog(null, activity.getString(R.string.channel_init_failed));
        holder.close();
        // After the holder is closed, a second start binds the same port.
        shadowOf(activity).clickMenuItem(R.id.start);
        waitForLog(null, activity.getString(R.string.channel_start_success));

        Socket client = connect(port);
        String host = "127.0.0.1:" + client.getLocalPort();
        waitForLog(host, "客户端已连接");
        // Linger on with timeout 0 makes close send a reset rather than a normal close.
        client.setSoLinger(true, 0);
        client.close();
        waitForLog(host, "客户端已断开");
        // With its only client gone, the label returns to the no-client notice.
        assertEquals(activity.getString(R.string.no_client_accept_notice),
                ((TextView) activity.findViewById(R.id.chooseConnect)).getText().toString());
        send("0A");
        // The toast is posted to the main looper, so it is run before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未选择客户端", ShadowToast.getTextOfLatestToast());
    }
}
