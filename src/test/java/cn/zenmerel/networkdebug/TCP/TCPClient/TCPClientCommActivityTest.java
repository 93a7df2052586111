/*
 * Tests the TCP client communication screen and TCPClientChannel against real loopback sockets,
 * with a ServerSocket in the test thread as the remote peer. startActivity stores a current bean
 * aimed at that peer before building the activity; the start and stop menu items then connect and
 * disconnect, and waitForLog polls the log list until the expected rows appear. Every socket and
 * server opened goes into sockets so tearDown can close them after the activity is destroyed, and
 * the default uncaught exception handler that recordEscapes replaced is put back. Two tests use
 * the channel directly, with Drops counting the failed connect results it reports.
 */
package cn.zenmerel.networkdebug.TCP.TCPClient;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import cn.zenmerel.networkdebug.AppTestUtil;
import cn.zenmerel.networkdebug.Global.CurrentOperator;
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
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static cn.zenmerel.networkdebug.AppTestUtil.rowTexts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TCPClientCommActivityTest {
    /**
     * Every server and accepted socket goes here so tearDown can close it, freeing its port even
     * when an assertion fails midway.
     */
    private final List<Closeable> sockets = new ArrayList<>();
    /**
     * Captured when the instance is built, which happens before setUp calls recordEscapes, so it
     * holds the handler from before this test.
     */
    private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * What AppTestUtil.recordEscapes returned; the drop test asserts at its end that it is empty.
     */
    private List<Throwable> escaped;
    private ActivityController<TCPClientCommActivity> controller;
    private TCPClientCommActivity activity;

    @Before
    public void setUp() {
        AppTestUtil.clearCurrentOperator();
        escaped = AppTestUtil.recordEscapes();
    }

    @After
    public void tearDown() throws IOException {
        // Stays null in the tests that use channels directly and never build the activity.
        if (controller != null) {
            controller.destroy();
        }
        for (Closeable socket : sockets) {
            socket.close();
        }
        // Restored last so the handler set for this test does not carry into later ones.
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    private ServerSocket listen(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        sockets.add(server);
        // Must be set before bind to have effect; it lets a port that was just released, such as
        // the one the holder frees, be bound again.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        // A 10 second timeout makes accept throw rather than hang when the client never connects.
        server.setSoTimeout(10000);
        return server;
    }

    private Socket accept(ServerSocket server) throws IOException {
        Socket socket = server.accept();
        sockets.add(socket);
        // Reads on the accepted socket also give up after 10 seconds instead of blocking the test
        // forever.
        socket.setSoTimeout(10000);
        return socket;
    }

    private void startActivity(int remotePort) throws IOException {
        // The local port comes from freePort so the client binds a known port that the first
        // failure test can occupy.
        CurrentOperator.setTcpClientBean(new TCPClientBean("client", "127.0.0.1", remotePort,
                AppTestUtil.freePort(), "127.0.0.1", 0));
        controller = Robolectric.buildActivity(TCPClientCommActivity.class).setup();
        activity = controller.get();
    }

    private void waitForLog(String text) throws Exception {
        waitForLog(text, 1);
    }

    /** Waits until count rows show text. */
    private void waitForLog(final String text, final int count) throws Exception {
        AppTestUtil.waitFor(text, 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = activity.findViewById(R.id.dataRecyclerView);
                // The count must match exactly; since the log keeps every row, the loop below
                // passes 2, 3 and so on to wait for each new row in turn.
                return Collections.frequency(rowTexts(list, R.id.data), text) == count;
            }
        });
    }

    private boolean startShown() {
        Toolbar toolbar = activity.findViewById(R.id.commToolbar);
        boolean start = toolbar.getMenu().findItem(R.id.start).isVisible();
        // Start and stop must never be shown together or both hidden; exactly one is visible.
        assertTrue(start != toolbar.getMenu().findItem(R.id.stop).isVisible());
        return start;
    }

    private void send(String text) {
        ((TextView) activity.findViewById(R.id.sendData)).setText(text);
        activity.findViewById(R.id.send).performClick();
    }

    private static byte[] read(Socket socket, int length) throws IOException {
        byte[] bytes = new byte[length];
        // readFully blocks until all length bytes arrive, failing at the socket's 10 second
        // timeout or at end of stream.
        new DataInputStream(socket.getInputStream()).readFully(bytes);
        return bytes;
    }

    /** Counts the drops a channel reports. */
    private static class Drops extends AtomicInteger implements TCPClientChannel.TCPClientChannelCallback {
        @Override
        public void onConnectResult(boolean isConnected) {
            if (!isConnected) {
                incrementAndGet();
            }
        }

        @Override
        public void onReceiveData(byte[] data) {
        }
    }

    private TCPClientChannel connectChannel(ServerSocket server, Drops drops) throws IOException {
        // init comes before connect; each channel binds its own free local port so two of them can
        // share a server.
        TCPClientChannel channel = new TCPClientChannel("127.0.0.1", AppTestUtil.freePort(), drops);
        channel.init();
        channel.connect("127.0.0.1", server.getLocalPort());
        return channel;
    }

    @Test
    public void connectsSendsHexAndUtf8ShowsWhatArrivesAndStops() throws Exception {
        // Port 0 lets the system choose a free port, read back with getLocalPort.
        ServerSocket server = listen(0);
        startActivity(server.getLocalPort());
        shadowOf(activity).clickMenuItem(R.id.start);
        // Accepting after start shows that the start menu item alone opened the connection.
        Socket peer = accept(server);
        waitForLog("连接成功");
        assertFalse(startShown());
        // The client binds the local address it was given.
        assertEquals(CurrentOperator.getTcpClientBean().getLocalPort(), peer.getPort());

        // The default send format is hex: "0A1B" goes out as the two bytes 0x0A and 0x1B and is
        // logged with a space between them.
        send("0A1B");
        assertArrayEquals(new byte[]{0x0A, 0x1B}, read(peer, 2));
        waitForLog("0A 1B");

        TextView sendFormat = activity.findViewById(R.id.sendShowFormat);
        // The format is changed through the dialog's radio and confirm button, and the label then
        // reads UTF-8.
        sendFormat.performClick();
        Dialog formatDialog = ShadowDialog.getLatestDialog();
        formatDialog.findViewById(R.id.utfRadioBtn).performClick();
        formatDialog.findViewById(R.id.confirmBtn).performClick();
        assertEquals("UTF-8", sendFormat.getText().toString());
        String line = "你好 TCP";
        // Each of the two Chinese characters takes 3 bytes in UTF-8, so the 8 characters encode to
        // 6 + 1 + 3 = 10 bytes.
        byte[] utf8 = line.getBytes(StandardCharsets.UTF_8);
        send(line);
        assertArrayEquals(utf8, read(peer, utf8.length));
        waitForLog(line);

        // The received bytes are logged as hex even though sending is set to UTF-8, so the two
        // directions are formatted separately.
        peer.getOutputStream().write(new byte[]{0x01, 0x02, (byte) 0xFF});
        waitForLog("01 02 FF");
        final TextView receiveSize = activity.findViewById(R.id.receiveDataSize);
        // The receive counter counts bytes, so it reads 3 after the three bytes above.
        AppTestUtil.waitFor("receive count", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return receiveSize.getText().toString().equals("3");
            }
        });

        shadowOf(activity).clickMenuItem(R.id.stop);
        waitForLog("已停止");
        assertTrue(startShown());
        // A read of -1 shows stop closed the client's end of the connection.
        assertEquals(-1, peer.getInputStream().read());
    }

    @Test
    public void failuresAndDropsAreLoggedAndLeaveStartAvailable() throws Exception {
        // Nothing listens on this port yet, so the first start cannot connect.
        int port = AppTestUtil.freePort();
        startActivity(port);
        // The local port is taken: the channel cannot open, and start stays offered.
        ServerSocket holder = listen(CurrentOperator.getTcpClientBean().getLocalPort());
        shadowOf(activity).clickMenuItem(R.id.start);
        waitForLog(activity.getString(R.string.channel_init_failed));
        assertTrue(startShown());
        // Freeing the local port lets the next start get past init and fail only on the refused
        // connect.
        holder.close();

        // Nothing listens on the remote port.
        shadowOf(activity).clickMenuItem(R.id.start);
        waitForLog("连接失败");
        assertTrue(startShown());

        // Once the server is up, start connects. A reset and a close by the server are both
        // drops; after each, start is offered again and connects anew.
        // No exception escapes the channel's thread once the drop is handled.
        ServerSocket server = listen(port);
        shadowOf(activity).clickMenuItem(R.id.start);
        Socket peer = accept(server);
        waitForLog("连接成功");
        // Linger on with timeout 0 makes close send a reset instead of a normal close, the first
        // kind of drop.
        peer.setSoLinger(true, 0);
        peer.close();
        waitForLog("连接断开");
        assertTrue(startShown());

        // Ten further cycles with a normal close; count is the running total of success and drop
        // rows, the first of each logged above.
        for (int count = 2; count <= 11; count++) {
            shadowOf(activity).clickMenuItem(R.id.start);
            peer = accept(server);
            waitForLog("连接成功", count);
            peer.close();
            waitForLog("连接断开", count);
            assertTrue(startShown());
        }
        // Checked after all eleven drops were handled and before the send below.
        assertEquals(Collections.<Throwable>emptyList(), escaped);
        send("0A");
        // The toast is posted to the main looper, so it is run before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.current_not_start), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void twoChannelsKeepTheirOwnConnections() throws Exception {
        ServerSocket server = listen(0);
        // Both channels connect to one server; each accept takes the connection that follows its
        // channel.
        TCPClientChannel first = connectChannel(server, new Drops());
        Socket firstPeer = accept(server);
        TCPClientChannel second = connectChannel(server, new Drops());
        Socket secondPeer = accept(server);

        // Closing the first leaves the second connected.
        first.close();
        // -1 shows the first connection closed while the second one carries on.
        assertEquals(-1, firstPeer.getInputStream().read());
        // write returns the number of bytes written, 1 here.
        assertEquals(1, second.write(new byte[]{0x0A}));
        assertEquals(0x0A, secondPeer.getInputStream().read());
        second.close();
    }

    @Test
    public void aResetOrACloseByTheServerIsReportedOnce() throws Exception {
        ServerSocket server = listen(0);
        // Runs once with a reset close and once with a normal close.
        for (boolean reset : new boolean[]{true, false}) {
            final Drops drops = new Drops();
            TCPClientChannel channel = connectChannel(server, drops);
            Socket peer = accept(server);
            peer.setSoLinger(reset, 0);
            peer.close();
            AppTestUtil.waitFor("drop", 10000, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return drops.get() > 0;
                }
            });
            // The channel is left open, as while the screen has yet to handle the drop.
            Thread.sleep(200);
            channel.close();
            assertEquals(1, drops.get());
        }
    }
}
